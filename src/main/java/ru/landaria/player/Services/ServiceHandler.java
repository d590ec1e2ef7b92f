/*
 * Routes messages posted to the service's handler to PlayingService methods by their what code,
 * reading the track, error text or track index from the message bundle. The service is held
 * through a WeakReference so queued messages do not keep it alive; once it has been collected,
 * messages are dropped unhandled.
 */
package ru.landaria.player.Services;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import ru.landaria.player.Datas.Audio;

class ServiceHandler extends Handler {
    final WeakReference serviceRef;

    ServiceHandler(PlayingService service) {
        this.serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        PlayingService service = (PlayingService) serviceRef.get();
        if (service == null) return;

        // Codes that match no branch below are ignored.
        if (msg.what == 666) {
            // Re-applies the play state by passing the static isPlaying back in.
            PlayingService.setPlayState(service, PlayingService.isPlaying);
        } else if (msg.what == 777) {
            Audio t = msg.getData().getParcelable("track");
            String error = msg.getData().getString("error");
            PlayingService.notifyError(service, error, t);
        } else if (msg.what == 888) {
            PlayingService.sendAction(service, "ru.landaria.player.action.downloaded");
        } else if (msg.what == 999) {
            Audio track = msg.getData().getParcelable("track");
            PlayingService.onTrackReady(service, track);
        } else if (msg.what == 294) {
            Audio track = msg.getData().getParcelable("track");
            int offs = msg.getData().getInt("index_track");
            PlayingService.onTrackChanged(service, track, offs);
        } else if (msg.what == 822) {
            service.checkBuffering();
        }
    }
}
