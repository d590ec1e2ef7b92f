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
     * Sets track texts at 13, an extra line at 7, colors, cover and the loop and shuffle tint.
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
        setTrackTexts(context, remoteViews, currentAudio, pref, startAlpha, endAlpha, 13, 13);
        setExtraLine(context, remoteViews, currentAudio, pref, startAlpha, endAlpha, 7);
        applyColors(remoteViews, pref);
        // When loading asynchronously, coverBitmap is ignored. Otherwise the given bitmap is used
        // directly.
        if (createAsyncCover) loadCoverAsync(currentAudio, context, remoteViews, coverSize, pref.coverCorners, pref.coverShadow);
        else setCover(coverBitmap, remoteViews, pref.coverCorners, pref.coverShadow);
        remoteViews.setInt(R.id.widgetLoop, "setColorFilter", pref.buttonColor);
        remoteViews.setInt(R.id.widgetShuffle, "setColorFilter", pref.buttonColor);
    }


    /**
     * Builds the widget with loop, shuffle and a progress bar.
     */
    public static RemoteViews createRemoteViews(Context context, WidgetPrefData pref, Audio currentAudio,
                                                int startAlpha, int endAlpha,
                                                Bitmap coverBitmap, boolean createAsyncAudio) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small);
        // Loop and shuffle intents and icons are set before the track contents.
        bindLoopShuffleIntents(remoteViews, context);
        updateLoopIcon(remoteViews);
        updateShuffleIcon(remoteViews);
        // 75 is passed as the cover size for this layout.
        updateViews(context, remoteViews, 75, currentAudio, pref, startAlpha, endAlpha, coverBitmap, createAsyncAudio);
        bindControlIntents(remoteViews);
        setupProgress(remoteViews, pref);
        bindSettingsIntent(remoteViews, context, WPrefSmallActivity.class);
        return remoteViews;
    }
}
