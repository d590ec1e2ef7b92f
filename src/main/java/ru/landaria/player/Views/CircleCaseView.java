/*
 * Draws a circular frame centered in the view. A full circle with a radius of half the measured
 * height is cleared to transparent. A 4 dp ring in the dialog background color is then stroked
 * just inside it.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class CircleCaseView extends View {
    private final Paint clearPaint;
    private final Paint ringPaint;
    private final int strokeWidth;

    public CircleCaseView(Context context) {
        this(context, null);
    }

    public CircleCaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleCaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        clearPaint = new Paint();

        ringPaint = new Paint();
        ringPaint.setStrokeWidth(strokeWidth = ResourceUtils.dpToPx(4));
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(getResources().getColor(R.color.case_dialog_background));

        // CLEAR erases whatever lies under the circle, leaving a transparent hole.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredHeight() / 2;
        canvas.drawCircle(centerX, centerY, centerY, clearPaint);
        // A stroke is centered on its radius, so pulling the radius in by half the stroke width
        // keeps the ring's outer edge on the cleared circle.
        canvas.drawCircle(centerX, centerY, centerY - strokeWidth / 2, ringPaint);
    }
}
