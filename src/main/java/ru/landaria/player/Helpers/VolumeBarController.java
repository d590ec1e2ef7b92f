/*
 * Binds a volume slider and plus/minus buttons to the music stream volume. The slider runs on a 0
 * to 1000 scale, mapped linearly to the stream's 0 to max range in both directions. Dragging the
 * slider sets the stream volume, and refresh copies the current volume back into the slider. Both
 * buttons share one touch listener. A short tap steps the volume once on release. Holding past the
 * long-press timeout starts a step repeated every 100 ms through a Handler, until release or
 * cancel.
 */
package ru.landaria.player.Helpers;

import android.content.Context;
import android.graphics.ColorFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Views.SeekableView;
import ru.landaria.player.Views.SeekableViewCallbacks;

public class VolumeBarController {
    public static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    final int maxVolume;
    final AudioManager audioManager;
    final int progressMax;
    private final SeekableView slider;
    private final SeekableViewCallbacks seekListener = new SeekableViewCallbacks() {
        @Override
        public void onProgressChanged(SeekableView object, int progress, boolean manually) {
            // Only user-driven changes are applied to the stream.
            if (manually)
                try {
                    // Integer division truncates; for example, with max 15, progress 500 gives
                    // 15*500/1000 = 7.
                    int volume = maxVolume * progress / progressMax;
                    // The check skips the set call when the truncated value already matches the
                    // stream.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                } catch (SecurityException e) {
                    AppLog.logError(e);
                }
        }

        @Override
        public void onStartTrackingTouch(SeekableView object) {
        }

        @Override
        public void onStopTrackingTouch(SeekableView object) {
        }
    };
    /**
     * One listener instance serves both buttons, so the longPressed flag is shared between them.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Set once a repeat step has run, so the release that follows does not step again.
        boolean longPressed;
        // Created without an explicit Looper, so the controller must be built on a thread that has
        // one. Message 289 lowers and 928 raises.
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 289: {
                        longPressed = true;
                        // Each step reposts itself after 100 ms until the volume reaches 0. A
                        // SecurityException stops the repetition, since no repost happens.
                        if (getVolume() != 0)
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                                sendEmptyMessageDelayed(289, 100);
                            } catch (SecurityException e) {
                                AppLog.logError(e);
                            }
                        break;
                    }
                    case 928: {
                        longPressed = true;
                        // The raising repeat stops once the stream reaches its maximum.
                        if (getVolume() < maxVolume)
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                                sendEmptyMessageDelayed(928, 100);
                            } catch (SecurityException e) {
                                AppLog.logError(e);
                            }
                        break;
                    }
                }
            }
        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    // The first repeat fires only after the platform long-press timeout. A release
                    // before then cancels it.
                    handler.sendEmptyMessageDelayed(isPlusButton(v) ? 928 : 289, longPressTimeout);
                    break;
                // A cancel clears pending repeats and applies no step.
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    handler.removeCallbacksAndMessages(null);
                    longPressed = false;
                    break;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    handler.removeCallbacksAndMessages(null);
                    // The single step is applied only when no repeat step has run during this
                    // press.
                    if (!longPressed)
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, isPlusButton(v) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
                        } catch (SecurityException e) {
                            AppLog.logError(e);
                        }
                    longPressed = false;
                    break;
            }
            // Returning true consumes the event, so the later move and up events reach this
            // listener.
            return true;
        }

        private boolean isPlusButton(View v) {
            return v.getId() == R.id.imageVolumePlus;
        }
    };

    /**
     * Missing buttons and a null slider are both allowed.
     */
    public VolumeBarController(View parent, Context context, SeekableView slider) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.slider = slider;
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final View plus = parent.findViewById(R.id.imageVolumePlus);
        if (plus != null)
            plus.setOnTouchListener(touchListener);
        final View minus = parent.findViewById(R.id.imageVolumeMinus);
        if (minus != null)
            minus.setOnTouchListener(touchListener);
        progressMax = 1000;
        // The maximum progress is set before the first setProgress, so the scaled value fits. The
        // callbacks are attached after that initial update.
        if (slider != null) {
            slider.setMaxProgress(progressMax);
            updateProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            slider.setSeekableViewCallbacks(seekListener);
        }
    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void refresh() {
        if (slider != null)
            updateProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Unlike refresh, this expects a slider to have been supplied.
     */
    public void setColorFilter(ColorFilter filter) {
        slider.setProgressColorFilter(AbsMainActivity.currentColor, filter);
    }

    private void updateProgress(int volume) {
        // Example: volume 7 with max 15 gives 1000*7/15 = 466.
        slider.setProgress(progressMax * volume / maxVolume);
    }
}
