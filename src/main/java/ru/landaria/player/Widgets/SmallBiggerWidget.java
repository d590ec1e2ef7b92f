/*
 * Builds the RemoteViews for the widget_small_bigger home-screen layout, which has a progress
 * display, loop and shuffle buttons, a counter and two extra text lines. createRemoteViews makes a
 * new RemoteViews, wires and sets the loop and shuffle buttons, fills texts, colors and cover
 * through updateViews, then sets the play state, the progress and the control click intents.
 * Everything shown comes from the current Audio, the queue size and position, a cover bitmap and
 * the widget's preference data.
 */
package ru.landaria.player.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

import ru.landaria.player.Activities.WPrefSmallBiggerActivity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;

public class SmallBiggerWidget extends AbstractProgressWidget {

    /**
     * Besides the main texts, counter, colors and cover, this fills two extra lines, sets their
     * size and color, and tints the loop and shuffle icons.
     */
    protected static void updateViews(Context context,
                                      RemoteViews remoteViews,
                                      int coverSize,
                                      Audio currentAudio,
                                      WidgetPrefData pref,
                                      int queueSize,
                                      int position,
                                      Bitmap coverBitmap,
                                      boolean createAsyncCover) {
        updateTexts(context, remoteViews, currentAudio, pref, queueSize, position, 14, 14);
        updateCounter(context, remoteViews, currentAudio, pref, queueSize, position, 8);
        updateColors(remoteViews, pref);
        // Each additional line takes its own bold, italic and font flags and its own text type.
        remoteViews.setCharSequence(R.id.widgetAdditional1, "setText",
                PlayingService.styleText(pref.textBold3, pref.textItalic3, pref.textFont3,
                        getCounterText(pref.textLine3, currentAudio, queueSize, context, position)));
        remoteViews.setCharSequence(R.id.widgetAdditional2, "setText",
                PlayingService.styleText(pref.textBold4, pref.textItalic4, pref.textFont4,
                        getCounterText(pref.textLine4, currentAudio, queueSize, context, position)));
        // The given bitmap, already scaled by WidgetUpdater, is used directly.
        updateAlbum(coverBitmap, remoteViews, pref.artColor, pref.coverShow);
        // setTextViewTextSize exists on RemoteViews only from API 16, so older devices keep the
        // layout's own size. Each size is the pref value plus 14 sp; for example, textSize3 = 2
        // gives 16 sp.
        if (Build.VERSION.SDK_INT >= 16) {
            remoteViews.setTextViewTextSize(R.id.widgetAdditional1, TypedValue.COMPLEX_UNIT_SP, pref.textSize3 + 14);
            remoteViews.setTextViewTextSize(R.id.widgetAdditional2, TypedValue.COMPLEX_UNIT_SP, pref.textSize4 + 14);
        }
        remoteViews.setTextColor(R.id.widgetAdditional1, pref.textColor3);
        remoteViews.setTextColor(R.id.widgetAdditional2, pref.textColor4);
        // Both buttons are tinted through setColorFilter with the same pref.icons color.
        remoteViews.setInt(R.id.widgetLoop, "setColorFilter", pref.icons);
        remoteViews.setInt(R.id.widgetShuffle, "setColorFilter", pref.icons);
    }

    public static RemoteViews createRemoteViews(Context context, WidgetPrefData pref, Audio currentAudio,
                                                int queueSize, int position,
                                                Bitmap coverBitmap, boolean createAsyncAudio) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small_bigger);
        // Loop and shuffle are wired and set before updateViews tints their icons.
        setLoopShuffleClickIntents(remoteViews, context);
        updateLoop(remoteViews);
        updateShuffle(remoteViews);
        updateViews(context, remoteViews, 125, currentAudio, pref, queueSize, position, coverBitmap, createAsyncAudio);
        updatePlay(remoteViews);
        // updateProgress runs here and in SmallWidget, the two layouts whose classes extend
        // AbstractProgressWidget.
        updateProgress(remoteViews, pref);
        setControlClickIntents(remoteViews, context, WPrefSmallBiggerActivity.class);
        return remoteViews;
    }
}
