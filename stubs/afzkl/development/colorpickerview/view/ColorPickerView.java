// Stand-in for ColorPickerView (afzkl.development.colorpickerview), which no registry serves: a
// view holding a colour, drawn as a hue strip above a saturation/value square (and an alpha strip
// when shown). Touching it picks a colour, and the listener hears of every change.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private final float drawingOffset;
    private final Paint paint = new Paint();
    private boolean alphaSliderVisible;
    private OnColorChangedListener listener;
    private int alpha = 0xff;
    private final float[] hsv = {0f, 0f, 0f};

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawingOffset = 2 * getResources().getDisplayMetrics().density;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setColor(int color) {
        setColor(color, false);
    }

    /** With callback set, the listener hears of the new colour. */
    public void setColor(int color, boolean callback) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
        if (callback && listener != null) {
            listener.onColorChanged(getColor());
        }
    }

    /** The margin kept around the drawing. */
    public float getDrawingOffset() {
        return drawingOffset;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    private float stripHeight() {
        return getHeight() / 8f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - 2 * drawingOffset;
        float strip = stripHeight();
        float top = drawingOffset + strip + drawingOffset;
        float bottom = getHeight() - drawingOffset - (alphaSliderVisible ? strip + drawingOffset : 0);
        for (int x = 0; x < w; x += 4) {
            paint.setColor(Color.HSVToColor(new float[]{360f * x / w, 1f, 1f}));
            canvas.drawRect(drawingOffset + x, drawingOffset, drawingOffset + x + 4, drawingOffset + strip, paint);
            for (float y = top; y < bottom; y += 4) {
                paint.setColor(Color.HSVToColor(new float[]{hsv[0], x / w, 1f - (y - top) / (bottom - top)}));
                canvas.drawRect(drawingOffset + x, y, drawingOffset + x + 4, y + 4, paint);
            }
            if (alphaSliderVisible) {
                paint.setColor(Color.HSVToColor((int) (255 * x / w), hsv));
                canvas.drawRect(drawingOffset + x, bottom + drawingOffset, drawingOffset + x + 4, getHeight() - drawingOffset, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float w = Math.max(1, getWidth() - 2 * drawingOffset);
        float x = Math.max(0f, Math.min(1f, (event.getX() - drawingOffset) / w));
        float strip = stripHeight();
        float top = drawingOffset + strip + drawingOffset;
        float bottom = getHeight() - drawingOffset - (alphaSliderVisible ? strip + drawingOffset : 0);
        if (event.getY() < top) {
            hsv[0] = 360f * x;
        } else if (event.getY() <= bottom) {
            hsv[1] = x;
            hsv[2] = 1f - Math.max(0f, Math.min(1f, (event.getY() - top) / Math.max(1, bottom - top)));
        } else if (alphaSliderVisible) {
            alpha = (int) (255 * x);
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        return true;
    }
}
