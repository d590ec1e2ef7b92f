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
     * Sets track texts at 14, an extra line at 8, and two additional lines with their own style,
     * size and color.
     */
    protected static void updateViews(Context context,
                                      RemoteViews remoteViews,
                                      int coverSize,
                                      Audio currentAudio,
                                      WidgetPrefData pref,
                                      int startAlpha,
                                      int endAlpha,
                                      Bitmap coverBitmap,
                                      boolean createAsyncCover) {
        setTrackTexts(context, remoteViews, currentAudio, pref, startAlpha, endAlpha, 14, 14);
        setExtraLine(context, remoteViews, currentAudio, pref, startAlpha, endAlpha, 8);
        applyColors(remoteViews, pref);
        // Each additional line takes its own bold, italic and underline flags and its own text
        // type.
        remoteViews.setCharSequence(R.id.widgetAdditional1, "setText",
                PlayingService.formatInfo(pref.additional1Bold, pref.additional1Italic, pref.additional1Underline,
                        getAdditionalText(pref.additional1Type, currentAudio, endAlpha, context, startAlpha)));
        remoteViews.setCharSequence(R.id.widgetAdditional2, "setText",
                PlayingService.formatInfo(pref.additional2Bold, pref.additional2Italic, pref.additional2Underline,
                        getAdditionalText(pref.additional2Type, currentAudio, endAlpha, context, startAlpha)));
        // When loading asynchronously, coverBitmap is ignored. Otherwise the given bitmap is used
        // directly.
        if (createAsyncCover) loadCoverAsync(currentAudio, context, remoteViews, coverSize, pref.coverCorners, pref.coverShadow);
        else setCover(coverBitmap, remoteViews, pref.coverCorners, pref.coverShadow);
        // setTextViewTextSize exists only from API 16. Older devices keep the layout's sizes.
        if (Build.VERSION.SDK_INT >= 16) {
            // The size in sp is the stored value plus 14. For example, a stored 2 gives 16 sp.
            remoteViews.setTextViewTextSize(R.id.widgetAdditional1, TypedValue.COMPLEX_UNIT_SP, pref.additional1TextSize + 14);
            remoteViews.setTextViewTextSize(R.id.widgetAdditional2, TypedValue.COMPLEX_UNIT_SP, pref.additional2TextSize + 14);
        }
        remoteViews.setTextColor(R.id.widgetAdditional1, pref.additional1TextColor);
        remoteViews.setTextColor(R.id.widgetAdditional2, pref.additional2TextColor);
        // Loop and shuffle buttons are tinted with the same button color.
        remoteViews.setInt(R.id.widgetLoop, "setColorFilter", pref.buttonColor);
        remoteViews.setInt(R.id.widgetShuffle, "setColorFilter", pref.buttonColor);
    }

    public static RemoteViews createRemoteViews(Context context, WidgetPrefData pref, Audio currentAudio,
                                                int startAlpha, int endAlpha,
                                                Bitmap coverBitmap, boolean createAsyncAudio) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small_bigger);
        // Loop and shuffle intents and icons are set before the track contents.
        bindLoopShuffleIntents(remoteViews, context);
        updateLoopIcon(remoteViews);
        updateShuffleIcon(remoteViews);
        // 125 is passed as the cover size for this layout.
        updateViews(context, remoteViews, 125, currentAudio, pref, startAlpha, endAlpha, coverBitmap, createAsyncAudio);
        bindControlIntents(remoteViews);
        // Only the progress widgets set up a progress bar.
        setupProgress(remoteViews, pref);
        bindSettingsIntent(remoteViews, context, WPrefSmallBiggerActivity.class);
        return remoteViews;
    }
}
