/*
 * Draws a line chart: points in a min/range data window are scaled into the padded view area and
 * joined by a rounded path. Beneath the path lie a dashed middle line and a dashed level line, and
 * an optional foreground drawable is stretched between grid and curve. setData fixes the window,
 * computes the scale and marks the view ready; until then onDraw installs a 0..10 window with no
 * points and level 5. The scale depends on view size, so it is recomputed in onLayout and
 * onFinishInflate once data exists.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.ResourceUtils;

/**
 * Chart with line graphic
 */
public class ChartView extends View {

    private final Path path;

    /**
     * Raw list of PointF; the reference passed to setPoints is kept, so setPoint writes into the
     * caller's list.
     */
    private List points;
    private float rangeY;
    private float rangeX;
    private float minY;
    private float minX;
    private final Paint levelPaint;
    private final Paint gridPaint;
    private final Paint linePaint;
    private float level;

    private boolean ready = false;

    /**
     * Pixels per data unit, valid only after updateScale ran with the current size.
     */
    private float scaleX;
    private float scaleY;

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        path = new Path();

        levelPaint =  new Paint();
        levelPaint.setAntiAlias(true);
        levelPaint.setStyle(Paint.Style.STROKE);
        // This local shadows the level field; it is only the 1-unit base stroke width shared by
        // the grid and level paints.
        float level = 1F;
        levelPaint.setStrokeWidth(ResourceUtils.scaleByDensity(level));
        int lineColor = Color.WHITE;
        levelPaint.setColor(lineColor);

        gridPaint =  new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        //noinspection UnnecessaryLocalVariable
        float strokeWidth = level;
        gridPaint.setStrokeWidth(ResourceUtils.scaleByDensity(strokeWidth));
        gridPaint.setColor(Color.WHITE);

        linePaint =  new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ResourceUtils.scaleByDensity(1.4F));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setPathEffect(new CornerPathEffect(ResourceUtils.scaleByDensity(25)));

        float lineW = ResourceUtils.scaleByDensity(strokeWidth);
        // With lineW the scaled stroke width, grid dashes are three widths on and three off,
        // starting half a dash in; the level line uses one-width dashes.
        gridPaint.setPathEffect(new DashPathEffect(new float[] {lineW * 3, lineW * 3}, lineW * 3 / 2));
        levelPaint.setPathEffect(new DashPathEffect(new float[] {lineW, lineW}, lineW / 2));
    }

    private Drawable levelForeground;

    public void setLevelForeground(Drawable levelForeground) {
        this.levelForeground = levelForeground;
    }

    public void setColors(int lineColor, int levelColor, boolean withGrid) {
        linePaint.setColor(lineColor);
        if (withGrid) {
            levelPaint.setColor(levelColor);
            gridPaint.setColor(levelColor);
        }

        // Before setData there are no points to draw, so redrawing waits until then.
        if (ready) {
            invalidate();
        }
    }

    public void setPoint(int position, PointF pointF) {
        // Needs points already set and position inside the list; neither is checked here.
        points.set(position, pointF);
        invalidate();
    }

    public void setData(float minX, float rangeX, float minY, float rangeY, List points, float level) {
        this.rangeX = rangeX;
        this.minX = minX;
        this.rangeY = rangeY;
        this.minY = minY;

        // Ranges must be stored before this call because the scale divides by them; a zero range
        // gives an infinite scale.
        updateScale();

        ready = true;
        setPoints(points, level);
    }

    public void setLevel(float level) {
        this.level = level;
        invalidate();
    }

    public void setPoints(List points, float level) {
        this.points = points;
        this.level = level;
        invalidate();
    }

    List pointBuffer;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (ready) {
            updateScale();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (ready) {
            updateScale();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!ready) {
            // fill empty data
            if (pointBuffer == null) {
                pointBuffer = new ArrayList();
            }
            // setData sets ready, so this fallback runs only on the first draw without data, and
            // the empty list makes drawCurve draw nothing.
            setData(0, 10, 0, 10, pointBuffer, 5);
        }

        AppLog.logInfo("equalizer foreground = " + levelForeground);
        drawGrid(canvas);

        if (levelForeground != null) {
            levelForeground.setBounds(0, 0, getWidth(), getHeight());
            levelForeground.draw(canvas);
        }

        drawCurve(canvas);
    }

    private void updateScale() {
        // Example: width 300 with paddings 10 and 10 and rangeX 10 gives 28 pixels per unit.
        scaleX = (getWidth() - getPaddingRight() - getPaddingLeft()) / rangeX;
        scaleY = (getHeight() - getPaddingBottom() - getPaddingTop()) / rangeY;
    }

    private void drawCurve(Canvas canvas) {
        path.reset();

        boolean first = true;
        int count = points.size();
        for (int i = 0; i < count; i++) {
            // Every element must be a PointF or the cast throws.
            PointF point = (PointF) points.get(i);
            if (first) {
                first = false;
                path.moveTo(pointToViewX(point), pointToViewY(point));
            } else {
                float x = pointToViewX(point);
                if (count - 1 == i) {
                    // The last point is pushed 16 dp right of its data position.
                    x += ResourceUtils.dpToPx(16);
                }
                float y = pointToViewY(point);
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, linePaint);
    }

    private float pointToViewX(PointF point) {
        // Example: paddingLeft 10, scaleX 28, minX 0 and x 5 give 150.
        return getPaddingLeft() + scaleX * (point.x - minX);
    }

    private float pointToViewY(PointF point) {
        return valueToViewY(point.y);
    }

    private float valueToViewY(float value) {
        // Example: minY 0, rangeY 10, scaleY 20, paddingTop 0: value 10 maps to 0 (top), 5 to 100
        // and 0 to 200 (bottom).
        return getPaddingTop() + scaleY * (rangeY - value + minY);
    }

    private void drawGrid(Canvas canvas) {
        float centerX = getPaddingLeft();
        float maxX = getWidth() - getPaddingRight();
        // The level uses the same flip as the points, so a higher level sits higher.
        float levelY = valueToViewY(level);
        // The middle of the Y window; with the default 0..10 window this is value 5, the same as
        // the default level.
        float centerY = valueToViewY(minY + rangeY / 2f);
        canvas.drawLine(centerX, centerY, maxX, centerY, gridPaint);
        canvas.drawLine(centerX, levelY, maxX, levelY, levelPaint);
    }
}
