/*
 * Forwards playback events to the wrapped listeners like CompositeListener, but scales each
 * track-start bitmap for widgets first.
 */
package ru.landaria.player.Services;

import android.graphics.Bitmap;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Widgets.AbstractWidget;

public class BitmapWidgetListener extends CompositeListener {
    public BitmapWidgetListener(PlaybackListener... listeners) {
        super(listeners);
    }

    @Override
    public void onTrackStarted(Audio audio, int index, boolean playing, int playlistSize, Bitmap bitmap) {
        // Listeners receive the result of AbstractWidget.scaleBitmap, not the bitmap as it
        // arrived.
        super.onTrackStarted(audio, index, playing, playlistSize, AbstractWidget.scaleBitmap(bitmap));
    }
}
