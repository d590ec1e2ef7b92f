/*
 * Builds the RemoteViews for the widget_middle home-screen layout from the current track, its
 * queue position and size, a cover bitmap and the widget's preference data. createRemoteViews
 * makes a new RemoteViews, fills it through updateViews, then sets the play button state and the
 * control click intents.
 */
package ru.landaria.player.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import ru.landaria.player.Activities.WPrefMiddleActivity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.R;

public class MiddleWidget extends AbstractWidget {

    /**
     * Fills the track texts using the queue size and position, applies the preference colors, then
     * shows coverBitmap according to the pref's art color and cover-show flag.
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
        updateTexts(context, remoteViews, currentAudio, pref, queueSize, position, 12, 12);
        updateColors(remoteViews, pref);
        // The given bitmap, already scaled by WidgetUpdater, is used directly.
        updateAlbum(coverBitmap, remoteViews, pref.artColor, pref.coverShow);
    }

    public static RemoteViews createRemoteViews(Context context, WidgetPrefData pref, Audio currentAudio,
                                                int queueSize, int position,
                                                Bitmap coverBitmap, boolean createAsyncAudio) {
        // Each call builds a fresh RemoteViews from the package's widget_middle layout.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_middle);
        updateViews(context, remoteViews, 42, currentAudio, pref, queueSize, position, coverBitmap, createAsyncAudio);
        updatePlay(remoteViews);
        // WPrefMiddleActivity is the activity class passed along with the control click intents.
        setControlClickIntents(remoteViews, context, WPrefMiddleActivity.class);
        return remoteViews;
    }
}
