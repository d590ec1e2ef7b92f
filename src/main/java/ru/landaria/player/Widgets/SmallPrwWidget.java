/*
 * Builds the RemoteViews for the widget_small_prw home-screen layout, which has loop and shuffle
 * buttons and a counter but no progress update. createRemoteViews makes a new RemoteViews, wires
 * and sets the loop and shuffle buttons, then fills texts, counter, colors and cover through
 * updateViews before setting the play state and the control click intents.
 */
package ru.landaria.player.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import ru.landaria.player.Activities.WPrefSmallPrwActivity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.R;

public class SmallPrwWidget extends AbstractWidget {

    /**
     * Fills the texts and counter from the audio, queue size and position, applies detailedPref's
     * colors, shows coverBitmap according to the art color and cover-show flag, and tints the loop
     * and shuffle icons with detailedPref.icons.
     */
    protected static void updateViews(Context context,
                                      RemoteViews remoteViews,
                                      int coverSize,
                                      Audio currentAudio,
                                      WidgetPrefData detailedPref,
                                      int queueSize,
                                      int position,
                                      Bitmap coverBitmap,
                                      boolean createAsyncCover) {
        updateTexts(context, remoteViews, currentAudio, detailedPref, queueSize, position, 12, 12);
        updateCounter(context, remoteViews, currentAudio, detailedPref, queueSize, position, 7);
        updateColors(remoteViews, detailedPref);
        // The given bitmap, already scaled by WidgetUpdater, is used directly.
        updateAlbum(coverBitmap, remoteViews, detailedPref.artColor, detailedPref.coverShow);
        remoteViews.setInt(R.id.widgetLoop, "setColorFilter", detailedPref.icons);
        remoteViews.setInt(R.id.widgetShuffle, "setColorFilter", detailedPref.icons);
    }


    public static RemoteViews createRemoteViews(Context context, WidgetPrefData pref, Audio currentAudio,
                                                int queueSize, int position,
                                                Bitmap coverBitmap, boolean createAsyncAudio) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small_prw);
        // The loop and shuffle click intents and states are set before updateViews applies their
        // tint.
        setLoopShuffleClickIntents(remoteViews, context);
        updateLoop(remoteViews);
        updateShuffle(remoteViews);
        updateViews(context, remoteViews, 75, currentAudio, pref, queueSize, position, coverBitmap, createAsyncAudio);
        updatePlay(remoteViews);
        // WPrefSmallPrwActivity is the activity class passed along with the control click intents.
        setControlClickIntents(remoteViews, context, WPrefSmallPrwActivity.class);
        return remoteViews;
    }
}
