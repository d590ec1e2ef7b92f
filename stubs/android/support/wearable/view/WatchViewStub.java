// Stand-in for the Wear support library's WatchViewStub (com.google.android.support:wearable),
// which no registry serves: the screen counts as rectangular, so once attached the stub inflates
// the layout named by its rectLayout attribute into itself and tells the listener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
    private final int rectLayout;
    private OnLayoutInflatedListener listener;
    private boolean inflated;

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        int layout = 0;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("rectLayout".equals(attrs.getAttributeName(i))) {
                layout = attrs.getAttributeResourceValue(i, 0);
            }
        }
        rectLayout = layout;
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
        if (inflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!inflated) {
            inflated = true;
            if (rectLayout != 0) {
                LayoutInflater.from(getContext()).inflate(rectLayout, this);
            }
            if (listener != null) {
                listener.onLayoutInflated(this);
            }
        }
    }
}
