/*
 * Callback contract that receives both the previous and the replacement pager adapter.
 */
package ru.landaria.player.Views;

import android.support.v4.view.PagerAdapter;

interface AdapterChangeListener {
    void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter);
}
