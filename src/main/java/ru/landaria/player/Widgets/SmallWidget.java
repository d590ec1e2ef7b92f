/*
 * Builds the RemoteViews for the widget_small home-screen layout, which has a progress display, a
 * counter and loop and shuffle buttons. createRemoteViews makes a new RemoteViews, wires and sets
 * loop and shuffle, fills texts, counter, colors and cover through updateViews, then sets the play
 * state, the progress from the preferences and the control click intents.
 */
package ru.landaria.player.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import ru.landaria.player.Activities.WPrefSmallActivity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.R;

public class SmallWidget extends AbstractProgressWidget {

    /**
     * Fills the texts and counter from the audio, queue size and position, applies the pref
     * colors, shows coverBitmap according to the art color and cover-show flag, and tints both
     * loop and shuffle icons with pref.icons.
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
        updateTexts(context, remoteViews, currentAudio, pref, queueSize, position, 13, 13);
        updateCounter(context, remoteViews, currentAudio, pref, queueSize, position, 7);
        updateColors(remoteViews, pref);
        // The given bitmap, already scaled by WidgetUpdater, is used directly.
        updateAlbum(coverBitmap, remoteViews, pref.artColor, pref.coverShow);
        remoteViews.setInt(R.id.widgetLoop, "setColorFilter", pref.icons);
        remoteViews.setInt(R.id.widgetShuffle, "setColorFilter", pref.icons);
    }


    public static RemoteViews createRemoteViews(Context context, WidgetPrefData pref, Audio currentAudio,
                                                int queueSize, int position,
                                                Bitmap coverBitmap, boolean createAsyncAudio) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small);
        // The loop and shuffle click intents and states are set before updateViews tints their
        // icons.
        setLoopShuffleClickIntents(remoteViews, context);
        updateLoop(remoteViews);
        updateShuffle(remoteViews);
        updateViews(context, remoteViews, 75, currentAudio, pref, queueSize, position, coverBitmap, createAsyncAudio);
        updatePlay(remoteViews);
        // Unlike SmallPrwWidget, this class extends AbstractProgressWidget and also applies
        // updateProgress.
        updateProgress(remoteViews, pref);
        setControlClickIntents(remoteViews, context, WPrefSmallActivity.class);
        return remoteViews;
    }
}
