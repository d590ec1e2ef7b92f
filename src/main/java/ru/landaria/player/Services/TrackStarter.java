/*
 * Runnable that calls PlayingService.startTrack with the service and track fixed at construction,
 * so a start can be handed to a handler or thread.
 */
package ru.landaria.player.Services;

import ru.landaria.player.Datas.Audio;

class TrackStarter implements Runnable {
    final PlayingService service;
    private final Audio track;

    public TrackStarter(PlayingService service, Audio track) {
        this.service = service;
        this.track = track;
    }

    @Override
    public void run() {
        PlayingService.startTrack(service, track);
    }
}
