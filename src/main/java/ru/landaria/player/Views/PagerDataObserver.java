/*
 * Forwards both an adapter change and an invalidation to the pager's dataSetChanged, so either
 * event triggers the same refresh.
 */
package ru.landaria.player.Views;

import android.database.DataSetObserver;

class PagerDataObserver extends DataSetObserver {
    final ViewPager pager;
    PagerDataObserver(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onChanged() {
        pager.dataSetChanged();
    }

    @Override
    public void onInvalidated() {
        pager.dataSetChanged();
    }

}
