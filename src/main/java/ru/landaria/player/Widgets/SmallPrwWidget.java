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
     * Sets track texts at 12, an extra line at 7, colors, cover and the loop and shuffle tint.
     */
    protected static void updateViews(Context context,
                                      RemoteViews remoteViews,
                                      int coverSize,
                                      Audio currentAudio,
                                      WidgetPrefData detailedPref,
                                      int startAlpha,
                                      int endAlpha,
                                      Bitmap coverBitmap,
                                      boolean createAsyncCover) {
        setTrackTexts(context, remoteViews, currentAudio, detailedPref, startAlpha, endAlpha, 12, 12);
        setExtraLine(context, remoteViews, currentAudio, detailedPref, startAlpha, endAlpha, 7);
        applyColors(remoteViews, detailedPref);
        // When loading asynchronously, coverBitmap is ignored. Otherwise the given bitmap is used
        // directly.
        if (createAsyncCover) loadCoverAsync(currentAudio, context, remoteViews, coverSize, detailedPref.coverCorners, detailedPref.coverShadow);
        else setCover(coverBitmap, remoteViews, detailedPref.coverCorners, detailedPref.coverShadow);
        remoteViews.setInt(R.id.widgetLoop, "setColorFilter", detailedPref.buttonColor);
        remoteViews.setInt(R.id.widgetShuffle, "setColorFilter", detailedPref.buttonColor);
    }


    /**
     * Builds the widget with loop and shuffle controls but no progress bar, unlike SmallWidget.
     */
    public static RemoteViews createRemoteViews(Context context, WidgetPrefData pref, Audio currentAudio,
                                                int startAlpha, int endAlpha,
                                                Bitmap coverBitmap, boolean createAsyncAudio) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small_prw);
        // Loop and shuffle intents and icons are set before the track contents.
        bindLoopShuffleIntents(remoteViews, context);
        updateLoopIcon(remoteViews);
        updateShuffleIcon(remoteViews);
        // 75 is passed as the cover size, the same as SmallWidget.
        updateViews(context, remoteViews, 75, currentAudio, pref, startAlpha, endAlpha, coverBitmap, createAsyncAudio);
        bindControlIntents(remoteViews);
        bindSettingsIntent(remoteViews, context, WPrefSmallPrwActivity.class);
        return remoteViews;
    }
}
