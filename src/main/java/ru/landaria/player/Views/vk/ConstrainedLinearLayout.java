/*
 * A LinearLayout whose measured size can be capped by optional maximum width and height values
 * read from layout attributes. The constructors that receive attributes load both caps. Each
 * measure pass then shrinks the size part of the incoming specs to those caps, keeps the parent's
 * modes, and hands the adjusted specs to the normal LinearLayout measurement.
 */
package ru.landaria.player.Views.vk;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.landaria.player.Styleables;

public class ConstrainedLinearLayout extends LinearLayout {

    /**
     * Both caps default to Integer.MAX_VALUE, so a missing attribute, or the attribute-less
     * constructor, leaves that dimension unconstrained.
     */
    private int maxHeight = Integer.MAX_VALUE;
    private int maxWidth = Integer.MAX_VALUE;

    public ConstrainedLinearLayout(final Context context) {
        super(context);
    }

    public ConstrainedLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    public ConstrainedLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs, defStyle);
    }

    private void loadAttributes(final AttributeSet attrs, final int defStyle) {
        if (attrs != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, Styleables.ConstrainedLinearLayout, defStyle, 0);
            // Index 0 of the styleable holds the width cap and index 1 the height cap. The
            // TypedArray must be recycled only after both reads.
            maxWidth = typedArray.getDimensionPixelSize(0, Integer.MAX_VALUE);
            maxHeight = typedArray.getDimensionPixelSize(1, Integer.MAX_VALUE);
            typedArray.recycle();
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Example: maxWidth 300 with a parent offering 500 gives 300, while a parent offering 200
        // keeps 200, because the smaller value always wins.
        final int maxFinalWidthSize = Math.min(maxWidth, widthSize);
        final int maxFinalHeightSize = Math.min(maxHeight, heightSize);

        // The parent's mode is kept, so EXACTLY forces the capped size and AT_MOST turns it into
        // an upper bound.
        final int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxFinalWidthSize, widthMode);
        final int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxFinalHeightSize, heightMode);
        super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);
    }
}
