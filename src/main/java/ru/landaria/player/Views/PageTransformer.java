/*
 * Redeclares the support ViewPager transformer method, so implementations also serve that
 * interface.
 */
package ru.landaria.player.Views;

import android.view.View;

public interface PageTransformer extends android.support.v4.view.ViewPager.PageTransformer {
    void transformPage(View page, float position);
}
