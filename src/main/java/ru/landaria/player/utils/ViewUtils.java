/*
 * Layout helpers that resize, pad and add margins to views, plus 200 ms height animations. Each
 * animation drives a ValueAnimator whose update listener writes the animated "height" into the
 * view's existing LayoutParams and calls requestLayout on every frame. Expand and collapse also
 * rotate a second view between 0 and 180 degrees in step with the height change. The animating
 * methods capture getLayoutParams before starting, so the view must already have layout params.
 */
package ru.landaria.player.utils;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public final class ViewUtils {

    /**
     * Sets layout params only when the view has none or the size differs, avoiding a needless
     * relayout when nothing changed.
     */
    public static void setLayoutSize(View pView, int pNewWidth, int pNewHeight) {
        ViewGroup.LayoutParams params = pView.getLayoutParams();
        if (params == null) {
            pView.setLayoutParams(new ViewGroup.LayoutParams(pNewWidth, pNewHeight));
        } else if (params.height != pNewHeight || params.width != pNewWidth) {
            params.height = pNewHeight;
            params.width = pNewWidth;
            pView.setLayoutParams(params);
        }
    }

    public static void animateCollapse(final View pView, final View pRotatedView) {
        animateCollapse(pView, pRotatedView, 0);
    }

    /**
     * Animates from the view's current measured height down to pHeightExpand (0 for the
     * two-argument overload), while the rotated view goes from 180 to 0 degrees.
     */
    public static void animateCollapse(final View pView, final View pRotatedView, final int pHeightExpand) {
        PropertyValuesHolder pvhH = PropertyValuesHolder.ofFloat("grad", 180f, 0f);
        PropertyValuesHolder pvhT = PropertyValuesHolder.ofInt("height", pView.getHeight(), pHeightExpand);

        final ValueAnimator va = ValueAnimator.ofPropertyValuesHolder(pvhH, pvhT);
        va.setDuration(200L);
        final ViewGroup.LayoutParams layoutParams = pView.getLayoutParams();


        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator pAnimation) {
                // Mutating the captured params and then calling requestLayout applies the new
                // height without replacing the params object.
                layoutParams.height = (Integer) pAnimation.getAnimatedValue("height");
                pView.requestLayout();
                pRotatedView.setRotation((float) pAnimation.getAnimatedValue("grad"));
            }
        });
        va.start();
    }

    /**
     * Starts from getHeight(), which is 0 for a view not yet laid out. Use the overload with
     * pHeightFrom when the start height must be explicit. The optional listener sees start and end
     * events.
     */
    public static void animateHeight(final View pView, final int pHeight, Animator.AnimatorListener pListener) {
        PropertyValuesHolder pvhH = PropertyValuesHolder.ofInt("height", pView.getHeight(), pHeight);

        final ValueAnimator va = ValueAnimator.ofPropertyValuesHolder(pvhH);
        va.setDuration(200L);
        final ViewGroup.LayoutParams layoutParams = pView.getLayoutParams();


        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator pAnimation) {
                layoutParams.height = (Integer) pAnimation.getAnimatedValue("height");
                pView.requestLayout();
            }
        });
        if (pListener != null) {
            va.addListener(pListener);
        }
        va.start();
    }

    public static void animateHeight(final View pView, final int pHeight, int pHeightFrom, Animator.AnimatorListener pListener) {
        PropertyValuesHolder pvhH = PropertyValuesHolder.ofInt("height", pHeightFrom, pHeight);

        final ValueAnimator va = ValueAnimator.ofPropertyValuesHolder(pvhH);
        va.setDuration(200L);
        final ViewGroup.LayoutParams layoutParams = pView.getLayoutParams();


        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator pAnimation) {
                layoutParams.height = (Integer) pAnimation.getAnimatedValue("height");
                pView.requestLayout();
            }
        });
        if (pListener != null) {
            va.addListener(pListener);
        }
        va.start();
    }

    public static void animateExpand(final View pView, final View pRotatedView, int pNewHeight) {
        animateExpand(pView, pRotatedView, pNewHeight, 0);
    }

    /**
     * Unlike collapse, the start height comes from the caller (0 in the three-argument overload),
     * not from the view. Rotation runs 0 to 180 degrees.
     */
    public static void animateExpand(final View pView, final View pRotatedView, int pNewHeight, int pCurrentHeight) {
        PropertyValuesHolder pvhH = PropertyValuesHolder.ofFloat("grad", 0f, 180f);
        PropertyValuesHolder pvhT = PropertyValuesHolder.ofInt("height", pCurrentHeight, pNewHeight);

        final ValueAnimator va = ValueAnimator.ofPropertyValuesHolder(pvhH, pvhT);
        va.setDuration(200L);
        final ViewGroup.LayoutParams layoutParams = pView.getLayoutParams();

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator pAnimation) {
                Integer value = (Integer) pAnimation.getAnimatedValue("height");
                layoutParams.height = value;
                pView.requestLayout();
                pRotatedView.setRotation((float) pAnimation.getAnimatedValue("grad"));
            }
        });
        va.start();
    }

    /**
     * With no existing params it creates AbsListView params with MATCH_PARENT width, which fits
     * rows placed in a list view. Otherwise only the height changes, and only when it differs.
     */
    public static void setHeight(View pView, int pHeight) {
        ViewGroup.LayoutParams params = pView.getLayoutParams();
        if (params == null) {
            AbsListView.LayoutParams paramsNew = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pHeight);
            pView.setLayoutParams(paramsNew);
        } else {
            if (params.height != pHeight) {
                params.height = pHeight;
                pView.requestLayout();
            }
        }
    }

    /**
     * Adds to the current top margin, so repeated calls accumulate. Views without
     * MarginLayoutParams, and null views, are left untouched.
     */
    public static void addTopMargin(View pView, int pAddMargin) {
        if (pView == null)
            return;
        ViewGroup.LayoutParams layoutParams = pView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) layoutParams;
            lParams.topMargin += pAddMargin;
            pView.requestLayout();
        }
    }

    public static void setTopMargin(View pView, Integer pNewMargin) {
        setMargins(pView, null, pNewMargin, null, null);
    }

    /**
     * A null argument leaves that side's margin unchanged, which is how setTopMargin changes only
     * the top. The view must have MarginLayoutParams or nothing happens.
     */
    public static void setMargins(View pView, Integer pLeft, Integer pTop, Integer pRight, Integer pBottom) {
        if (pView == null)
            return;
        ViewGroup.LayoutParams layoutParams = pView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) layoutParams;
            if (pTop != null)
                lParams.topMargin = pTop;
            if (pRight != null)
                lParams.rightMargin = pRight;
            if (pLeft != null)
                lParams.leftMargin = pLeft;
            if (pBottom != null)
                lParams.bottomMargin = pBottom;
            pView.requestLayout();
        }
    }

    /**
     * Adds to the existing top padding and keeps the other three sides; a null view is ignored.
     */
    public static void addPaddingTop(View pView, int pPadding) {
        if (pView == null)
            return;
        pView.setPadding(pView.getPaddingLeft(), pView.getPaddingTop() + pPadding,
                pView.getPaddingRight(), pView.getPaddingBottom());
    }

    public static void setPaddingTop(View pView, int pPadding) {
        pView.setPadding(pView.getPaddingLeft(), pPadding, pView.getPaddingRight(), pView.getPaddingBottom());
    }

    /**
     * Scales the bitmap's height by the view's width ratio using integer math. For example, a
     * 600x400 bitmap in a 300-px-wide view gives 400*300/600 = 200. The view must already have a
     * width and layout params, and the bitmap width must be nonzero.
     */
    public static void setHeightByAspectRatio(Bitmap pBitmap, View pView) {
        int scaledHeight = ((pBitmap.getHeight() * pView.getWidth()) / pBitmap.getWidth());
        pView.getLayoutParams().height = scaledHeight;
        pView.requestLayout();
    }
}
