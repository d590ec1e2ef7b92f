/*
 * Tints the playback background while the cover pager scrolls. It blends the stored colors of two
 * cached CoverArt pages by the scroll offset, or the last page's color with black, and scales the
 * result to 30%. Every callback also clears the fragment's pageChangePending flag, which
 * PageChangeForwarder checks before dimming. Blending happens only while the fragment is collapsed
 * and average color is enabled. The filter is replaced only when the blended color differs from
 * the last one applied.
 */
package ru.landaria.player.Fragments;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Datas.AppSettings.CoverArt;
import ru.landaria.player.utils.ColorUtils;

class ColorScrollListener implements OnPageScrolledListener {
    final PlaybackFragment fragment;
    /**
     * Last applied RGB. It starts at 0,0,0, so a first blend that comes out exactly black is not
     * applied.
     */
    private int[] lastColor;

    ColorScrollListener(PlaybackFragment f) {
        fragment = f;
        lastColor = new int[3];
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Cleared before any early return, so every scroll cancels a pending dim in
        // PageChangeForwarder.onPageFocusChanged.
        fragment.pageChangePending = false;

        if (!fragment.collapsed || !AbsMainActivity.averageColorEnabled)
            return;

        final int current = fragment.viewPager.getCurrentItem();
        final boolean last = (position == (fragment.pagerAdapter.getCount() - 1));

        int[] colors0, colors1;

        // The callback reports the left page of the pair. At or after the current page, the page
        // coming in is the one to its right, so step to it; for example, with current 4 and
        // reported position 4, the target becomes 5.
        if (position >= current && !last)
            position++;

        // The last page has no page to its right, so its color is blended toward black instead.
        if (last) { // Fade to black
            final CoverArt art1 = (CoverArt) fragment.itemCache.get(position);
            if (art1 == null)
                return;
            colors0 = ColorUtils.toRgbArray(art1.color);
            colors1 = new int[] { 0, 0, 0 };
        } else { // Fade from one page to another
            final CoverArt art0 = (CoverArt) fragment.itemCache.get(current);
            final CoverArt art1 = (CoverArt) fragment.itemCache.get(position);
            if (art1 == null || art0 == null)
                return;

            colors0 = ColorUtils.toRgbArray(art0.color);
            colors1 = ColorUtils.toRgbArray(art1.color);
        }

        // When moving back, the reported offset falls as the earlier page comes in. Flipping it
        // makes 0 mean fully on the current page; for example, 0.75 becomes 0.25.
        if (position < current)
            positionOffset = 1f - positionOffset;

        float positionOffset0 = 1f - positionOffset;

        // Weighted mix scaled to 30%: colors (200,100,0) and (0,0,0) at offset 0.5 give (30,15,0).
        int r = (int) ((colors0[0] * positionOffset0 + colors1[0] * positionOffset) * 0.3f);
        int g = (int) ((colors0[1] * positionOffset0 + colors1[1] * positionOffset) * 0.3f);
        int b = (int) ((colors0[2] * positionOffset0 + colors1[2] * positionOffset) * 0.3f);

        int[] newColor = new int[] { r, g, b };

        if (!isSameColor(lastColor, newColor)) {
            fragment.backgroundImage.setColorFilter(ColorUtils.createColorMatrixFilter(r, g, b));
            lastColor = newColor;
        }
    }

    /**
     * True only when all three channels match; the loop stops at the first difference.
     */
    private boolean isSameColor(int[] color1, int[] color2) {
        boolean isSame = false;
        for (int i = 0; i < 3; i++) {
            if (color1[i] == color2[i])
                isSame = true;
            else {
                isSame = false;
                break;
            }
        }
        return isSame;
    }
}
