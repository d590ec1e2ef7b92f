/*
 * Supplies one page for each entry of the activity's dataList to its content pager, building each
 * page's view through a holder cached by position in holdersByPage. While pages are added, it also
 * keeps the activity's current holder and data in step with the pager's selected item and
 * refreshes the options menu.
 */
package ru.landaria.player.Activities;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import ru.landaria.player.Datas.NotifPrefData;

class NotifPrefPagerAdapter extends PagerAdapter {
    final NotifPrefActivity activity;

    NotifPrefPagerAdapter(NotifPrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.dataList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos) {
        NotifHolder holder = (NotifHolder) activity.holdersByPage.get(pos);
        if (holder == null) {
            holder = activity.createNotifHolder((NotifPrefData) activity.dataList.get(pos));
            activity.holdersByPage.put(pos, holder);
        }
        // The tag carries the position so getItemPosition can look the data up again.
        holder.view.setTag(pos);
        container.addView(holder.view, 0);

        if (activity.contentPager.getCurrentItem() == pos) {
            activity.currentHolder = holder;
            activity.currentData = (NotifPrefData) activity.dataList.get(pos);
            activity.invalidateOptionsMenu();
        }

        return holder.view;
    }

    @Override
    public int getItemPosition(Object object) {
        int pos = (Integer) ((View) object).getTag();
        // A trailing entry titled "Unsaved" is reported as gone, so a data-set change makes the
        // pager drop and rebuild that page; other pages keep their place.
        if (pos == activity.dataList.size() - 1 && ((NotifPrefData) activity.dataList.get(pos)).title.equals("Unsaved")) {
            return POSITION_NONE;
        }

        return super.getItemPosition(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
        // With the entry removed, instantiateItem builds a fresh holder the next time this page
        // comes back.
        activity.holdersByPage.remove(Integer.valueOf(position));
    }
}
