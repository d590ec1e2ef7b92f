// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu, the app's modified 1.3 version),
// which no registry serves: a ViewGroup holding a menu behind and the content above it. The content
// slides aside to show the menu (from code, or by a horizontal drag where the touch mode allows),
// without animation; listeners and the behind canvas transformer hear of it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private View menu;
    private View content;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private int behindOffset;
    private int behindWidth = -1;
    private boolean fadeEnabled;
    private float fadeDegree;
    private boolean contentFadeEnabled;
    private float contentFadeDegree;
    private int contentFadeColor = Color.BLACK;
    private Drawable innerShadow;
    private Drawable outerShadow;
    private int innerShadowWidth;
    private int outerShadowWidth;
    private CanvasTransformer behindCanvasTransformer;
    private OnOpenListener onOpenListener;
    private final List<View> ignoredViews = new ArrayList<>();
    private float percentOpen;
    private final int touchSlop;
    private float downX;
    private float downPercent;
    private boolean dragging;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getMenu() {
        return menu;
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(content, menu != null ? 1 : 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyOffset();
    }

    public void setMode(int mode) {
        this.mode = mode;
        requestLayout();
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        behindWidth = -1;
        requestLayout();
    }

    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setContentFadeEnabled(boolean enabled) {
        contentFadeEnabled = enabled;
    }

    public void setContentFadeDegree(float degree) {
        contentFadeDegree = degree;
    }

    public void setContentFadeColor(int color) {
        contentFadeColor = color;
    }

    public void setInnerShadowDrawable(int resId) {
        innerShadow = getResources().getDrawable(resId);
        invalidate();
    }

    public void setInnerShadowWidth(int width) {
        innerShadowWidth = width;
        invalidate();
    }

    public void setOuterShadowDrawable(int resId) {
        outerShadow = getResources().getDrawable(resId);
        invalidate();
    }

    public void setOuterShadowWidth(int width) {
        outerShadowWidth = width;
        invalidate();
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        behindCanvasTransformer = transformer;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    /** Touches starting on this view never drag the menu. */
    public void addIgnoredView(View view) {
        if (!ignoredViews.contains(view)) {
            ignoredViews.add(view);
        }
    }

    /** As addIgnoredView(view); root is the view it was laid out in, its region being taken on screen. */
    public void addIgnoredView(View view, View root) {
        addIgnoredView(view);
    }

    public boolean isMenuShowing() {
        return percentOpen == 1f;
    }

    public boolean isOpen() {
        return isMenuShowing();
    }

    public void setOpen(boolean open) {
        if (open) {
            showMenu(false);
        } else {
            showContent(false);
        }
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        moveTo(1f);
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        moveTo(0f);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        moveTo(isMenuShowing() ? 0f : 1f);
    }

    private void moveTo(float percent) {
        boolean opened = percent == 1f && percentOpen != 1f;
        percentOpen = percent;
        applyOffset();
        if (opened && onOpenListener != null) {
            onOpenListener.onOpen();
        }
    }

    private int menuWidth() {
        return behindWidth >= 0 ? behindWidth : Math.max(0, getWidth() - behindOffset);
    }

    private void applyOffset() {
        if (content != null) {
            content.setTranslationX((mode == RIGHT ? -1 : 1) * percentOpen * menuWidth());
        }
        if (menu != null) {
            menu.setAlpha(fadeEnabled ? 1f - fadeDegree * (1f - percentOpen) : 1f);
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (menu != null) {
            int width = menuWidth();
            int menuLeft = mode == RIGHT ? getWidth() - width : 0;
            menu.layout(menuLeft, 0, menuLeft + width, getHeight());
        }
        applyOffset();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == menu && behindCanvasTransformer != null) {
            canvas.save();
            behindCanvasTransformer.transformCanvas(canvas, percentOpen);
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return result;
        }
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == content && percentOpen > 0) {
            int edge = (int) (content.getLeft() + content.getTranslationX() + (mode == RIGHT ? content.getWidth() : 0));
            if (innerShadow != null) {
                innerShadow.setBounds(edge - innerShadowWidth, 0, edge, getHeight());
                innerShadow.draw(canvas);
            }
            if (outerShadow != null) {
                outerShadow.setBounds(edge, 0, edge + outerShadowWidth, getHeight());
                outerShadow.draw(canvas);
            }
            if (contentFadeEnabled) {
                int alpha = (int) (255 * contentFadeDegree * percentOpen);
                canvas.save();
                canvas.clipRect(content.getLeft() + content.getTranslationX(), 0, content.getRight() + content.getTranslationX(), getHeight());
                canvas.drawColor((contentFadeColor & 0x00ffffff) | (alpha << 24));
                canvas.restore();
            }
        }
        return result;
    }

    private boolean touchAllowed(MotionEvent event) {
        if (!slidingEnabled || content == null) {
            return false;
        }
        Rect rect = new Rect();
        for (View view : ignoredViews) {
            if (view.isShown() && view.getGlobalVisibleRect(rect) && rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                return false;
            }
        }
        if (isMenuShowing() || touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        int margin = (int) (48 * getResources().getDisplayMetrics().density);
        return touchModeAbove == TOUCHMODE_MARGIN
                && (mode == RIGHT ? event.getX() >= getWidth() - margin : event.getX() <= margin);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = event.getX();
                downPercent = percentOpen;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop && touchAllowed(event)) {
                    dragging = true;
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downPercent = percentOpen;
                return touchAllowed(event);
            }
            dragging = event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && Math.abs(event.getX() - downX) > touchSlop && touchAllowed(event);
            return dragging;
        }
        float moved = (event.getX() - downX) * (mode == RIGHT ? -1 : 1) / Math.max(1, menuWidth());
        float percent = Math.max(0f, Math.min(1f, downPercent + moved));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                percentOpen = percent;
                applyOffset();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                percentOpen = downPercent;
                moveTo(percent >= 0.5f ? 1f : 0f);
                return true;
            default:
                return true;
        }
    }
}
