/*
 * Handles the hardware volume keys for the music stream and reports to a VolumeListener. With the
 * "onlongvolume" preference off, key down steps the volume at once. With it on, key down only
 * starts tracking. A long press then reports onVolumeDown or onVolumeUp, and a short press steps
 * the volume on key up. The handled flag links the calls, so each press is acted on once.
 */
package ru.landaria.player.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;

import ru.landaria.player.App;

public class VolumeKeyController {
    private final VolumeListener listener;
    private final AudioManager audioManager;
    /**
     * Set when a press was already acted on, either by a long press or by a step on key down. The
     * next key up clears it instead of stepping.
     */
    private boolean handled;

    public VolumeKeyController(VolumeListener listener, Context context) {
        this.listener = listener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Each handler returns true only for the two volume keys, so callers can pass other keys on.
     */
    public boolean handleKeyLongPress(int keyCode, KeyEvent event) {
        boolean retval = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            handled = true;
            listener.onVolumeDown();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handled = true;
            listener.onVolumeUp();
        }
        return retval;
    }

    /**
     * Example with the preference on and a short press: key down only tracks, handled is still
     * false, and key up steps once.
     */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        boolean retval = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!handled)
                adjustVolume(AudioManager.ADJUST_LOWER);
            else
                handled = false;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (!handled)
                adjustVolume(AudioManager.ADJUST_RAISE);
            else
                handled = false;
        }
        return retval;
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        boolean retval = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Tracking lets the platform later deliver a long press for this key.
            if (isLongVolumeEnabled())
                event.startTracking();
            else {
                adjustVolume(AudioManager.ADJUST_LOWER);
                handled = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (isLongVolumeEnabled())
                event.startTracking();
            else {
                adjustVolume(AudioManager.ADJUST_RAISE);
                handled = true;
            }
        }
        return retval;
    }

    private boolean isLongVolumeEnabled() {
        final SharedPreferences preferences = App.getPreferences();
        return preferences.getBoolean("onlongvolume", false);
    }

    /**
     * Shows the system volume UI. The listener receives the direction constant, not the new level,
     * and is not called when adjusting throws.
     */
    private void adjustVolume(int volume) {
        try {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
            listener.onVolumeChanged(volume);
        } catch (SecurityException e) {
            AppLog.logError(e);
        }
    }
}
