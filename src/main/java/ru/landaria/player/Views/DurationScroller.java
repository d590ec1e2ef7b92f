/*
 * Scroller whose scroll animations run for a scaled length of time: startScroll multiplies the
 * requested duration by a settable factor before delegating.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {

    private double durationScale = 1d;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDurationScale(double scale) {
        durationScale = scale;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The product is truncated to int, so scale 2.0 turns a 250 ms request into 500 ms and 0.5
        // turns it into 125 ms.
        int newDuration = (int) (duration * durationScale);
        super.startScroll(startX, startY, dx, dy, newDuration);
    }

}
