/*
 * Orders pager children so that ordinary pages come before decor views, and pages sort by
 * ascending position.
 */
package ru.landaria.player.Views;

import android.view.View;

import java.util.Comparator;

class ViewPositionComparator implements Comparator<View> {
    @Override
    public int compare(View object1, View object2) {
        return compareViews(object1, object2);
    }

    public int compareViews(View object1, View object2) {
        // Throws ClassCastException for any child whose layout params are not PagerLayoutParams.
        final PagerLayoutParams lp = (PagerLayoutParams) object1.getLayoutParams();
        final PagerLayoutParams lp2 = (PagerLayoutParams) object2.getLayoutParams();
        if (lp.isDecor != lp2.isDecor) {
            return lp.isDecor ? 1 : -1;
        }
        // Positions 2 and 5 give −3, so the first view sorts earlier.
        return lp.position - lp2.position;
    }
}
