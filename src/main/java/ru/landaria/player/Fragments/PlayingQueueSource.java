/*
 * Base TrackSource that reads and writes PlayingService.playlist directly. Subclasses define only
 * refresh, which runs after a removal.
 */
package ru.landaria.player.Fragments;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Helpers.popup.TrackSource;
import ru.landaria.player.Services.PlayingService;

/**
 * All reads and writes go to the static PlayingService.playlist shared with the service.
 */
public abstract class PlayingQueueSource implements TrackSource {

    @Override
    public Audio getAudio(int position) {
        return (Audio) PlayingService.playlist.get(position);
    }

    @Override
    public void removeAt(int position) {
        // A position at or past the end is ignored and refresh is not called.
        if (PlayingService.playlist.size() > position) {
            PlayingService.playlist.remove(position);
            PlayingQueueSource.this.refresh();
        }
    }

    @Override
    public void setAudio(int position, Audio song) {
        // Unlike removeAt, replacing an entry does not call refresh.
        if (PlayingService.playlist.size() > position)
            PlayingService.playlist.set(position, song);
    }
}
