package ru.landaria.player.Activities;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import ru.landaria.player.Datas.WidgetPrefData;

/**
 * Pager of widget previews over activity.prefDataList, one page per preset. Holders are cached by
 * position in activity.holders.
 */
class WidgetPagesAdapter extends PagerAdapter {
    final BaseWidgetPrefActivity activity;

    WidgetPagesAdapter(BaseWidgetPrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.prefDataList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos) {
        WidgetHolder holder = (WidgetHolder) activity.holders.get(pos);
        if (holder == null) {
            holder = activity.inflateHolder((WidgetPrefData) activity.prefDataList.get(pos));
            activity.holders.put(pos, holder);
        }
        holder.view.setTag(pos);
        // Centres the preview at the widget's own width.
        holder.view.setPadding(activity.widgetInsetX, 0, activity.widgetInsetX, 0);
        container.addView(holder.view, 0);
        if (activity.pagerContent.getCurrentItem() == pos) {
            activity.previewHolder = holder;
            activity.prefData = (WidgetPrefData) activity.prefDataList.get(pos);
            activity.invalidateOptionsMenu();
        }
        return holder.view;
    }

    @Override
    public int getItemPosition(Object object) {
        int pos = (Integer) ((View) object).getTag();
        // The trailing Unsaved page is rebuilt on every change, the others keep their place.
        if (pos == activity.prefDataList.size() - 1 && ((WidgetPrefData) activity.prefDataList.get(pos)).name.equals("Unsaved"))
            return POSITION_NONE;
        return super.getItemPosition(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
        activity.holders.remove(position);
    }
}
