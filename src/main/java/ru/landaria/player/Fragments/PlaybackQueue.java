/*
 * Playback-screen queue source whose refresh updates the current track's cache icon and notifies
 * the main activity.
 */
package ru.landaria.player.Fragments;

import ru.landaria.player.Services.PlayingService;

class PlaybackQueue extends PlayingQueueSource {
    final PlaybackFragment fragment;

    public PlaybackQueue(PlaybackFragment f) {
        fragment = f;
    }

    @Override
    public void refresh() {
        fragment.updateCacheIcon(PlayingService.getCurrentAudio());
        fragment.getMainActivity().onQueueChanged();
    }
}
