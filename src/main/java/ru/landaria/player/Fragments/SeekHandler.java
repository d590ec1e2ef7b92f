/*
 * Handles seek messages for the playback screen through a weak reference, so a queued message does
 * nothing once the fragment is gone. Message 123 seeks forward and 321 seeks backward by 3 units
 * of elapsed time. After a seek, the elapsed label and every seek bar are updated on a 0 to 2000
 * scale. Message 2957 only refreshes the seek bars. Seek positions include
 * PlayingService.getStartOffset(), while the displayed time and progress are measured from that
 * offset.
 */
package ru.landaria.player.Fragments;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.PlayerUtils;

// Seek handler
class SeekHandler extends Handler {
    /**
     * Set once a forward seek passes the end, so repeated forward messages act only once. Any
     * in-range or backward seek clears it.
     */
    private boolean seekPending = false;

    private final WeakReference fragmentRef;

    SeekHandler(PlaybackFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        final PlaybackFragment fragment = (PlaybackFragment) fragmentRef.get();
        if (fragment == null)
            return;

        switch (msg.what) {
            default:
                final boolean forward = msg.what == 123;
                final boolean backward = msg.what == 321;

                if (!backward && !forward)
                    return;

                final int delta = 3; // Seek rewind step

                final int wholeDelta = PlayingService.getStartOffset();
                final int elapsed = PlayingService.bassPlayer.getElapsedTime();
                final int length = PlayingService.bassPlayer.getDuration();
                final int duration = length + wholeDelta;
                int pos;

                // No seek happens when the length is not positive, elapsed is negative, or
                // playback sits exactly at the computed end.
                if (length <= 0 || elapsed == duration || elapsed < 0)
                    break;

                if (forward) { // Seek forward
                    pos = elapsed + delta;

                    // Past the end, the handler either seeks beyond it when seekPastEnd is set or
                    // moves to the next track. Labels and bars are left unchanged.
                    if (pos > duration) { // Switch song if needed
                        if (!seekPending) {
                            if (PlayingService.seekPastEnd) {
                                PlayingService.bassPlayer.seekTo(pos);
                            } else
                                fragment.nextTrack();
                            seekPending = true;
                        }
                        return;
                    } else
                        seekPending = false;
                } else { // Seek backward
                    // Clamped at the start offset; for example, offset 10 and elapsed 11 give 10,
                    // not 8.
                    pos = Math.max(elapsed - delta, wholeDelta);
                    seekPending = false;
                }

                PlayingService.bassPlayer.seekTo(pos);

                fragment.elapsedView.setText(PlayerUtils.formatTime(pos - wholeDelta));
                // Integer math with the multiplication first; for example, offset 0, length 180
                // and pos 45 give 500 of 2000.
                final int progress = 2000 * (pos - wholeDelta) / length;
                fragment.seekTime.setProgress(progress);
                if (fragment.cSeekTime != null)
                    fragment.cSeekTime.setProgress(progress);
                if (fragment.extraSeekTime != null)
                    fragment.extraSeekTime.setProgress(progress);
                break;
            case 2957:
                fragment.updateSeekBars();
                break;
        }
    }
}
