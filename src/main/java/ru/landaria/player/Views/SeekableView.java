/*
 * Contract for a progress control that callers can drive, enable, tint per layer and fade. It
 * reports changes back through SeekableViewCallbacks.
 */
package ru.landaria.player.Views;

import android.graphics.ColorFilter;
import android.view.View;

public interface SeekableView {
    int getProgress();

    void setProgress(int progress);

    void setMaxProgress(int maxProgress);

    /**
     * Unlike the primary progress, the parameter here is named as a percentage.
     */
    void setSecondaryProgress(int percent);

    void setSeekableViewCallbacks(SeekableViewCallbacks callbacks);

    void setEnabled(boolean enabled);

    void setOnTouchListener(View.OnTouchListener listener);

    void setProgressColorFilter(int index, ColorFilter filter);

    void setFaded(boolean value);
}
