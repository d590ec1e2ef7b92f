/*
 * Abstract View base that keeps a worker thread reference and a runnable calling invalidate.
 * Detaching from the window calls stopThread, which interrupts that thread if it is set and not
 * yet interrupted, then drops the reference.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class InvalidateView extends View {
    private Thread thread;

    public InvalidateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    protected void stopThread() {
        if (thread != null && !thread.isInterrupted()) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopThread();
    }
}
