package ru.landaria.player.Views.Compound;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.landaria.player.Views.CircularSeekBar;
import ru.landaria.player.Views.SeekableView;
import ru.landaria.player.Views.SeekableViewCallbacks;

/**
 * Knob for one effect: its selected state is the effect's on/off button, its progress the level
 * (0..100), and its tag the effect's number. Drags on the knob go to the EqualizerDragListener.
 */
public class CompoundCircleEqualizer extends FrameLayout implements SeekableViewCallbacks {
    private final CircularSeekBar seekBar;
    private EqualizerDragListener listener;

    public CompoundCircleEqualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        seekBar = new CircularSeekBar(context);
        seekBar.setSeekableViewCallbacks(this);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(EqualizerDragListener listener) {
        this.listener = listener;
    }

    public int getTagInt() {
        return Integer.parseInt(String.valueOf(getTag()));
    }

    public boolean isButtonSelected() {
        return isSelected();
    }

    public void setButtonSelected(boolean selected) {
        setSelected(selected);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    /**
     * With fromUser set, the listener gets the new level as if the knob had been turned.
     */
    public void setProgress(float progress, boolean fromUser) {
        seekBar.setProgress(Math.round(progress));
        if (fromUser && listener != null)
            listener.onAngleChanged(this, progress);
    }

    public void setColorFilter(ColorFilter filter) {
        seekBar.setProgressColorFilter(0, filter);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    @Override
    public void onProgressChanged(SeekableView view, int progress, boolean fromUser) {
        if (fromUser && listener != null)
            listener.onAngleChanged(this, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekableView view) {
        if (listener != null)
            listener.onDragStarted(this);
    }

    @Override
    public void onStopTrackingTouch(SeekableView view) {
        if (listener != null)
            listener.onAngleFinished(this, seekBar.getProgress());
    }
}
