/*
 * Base list adapter for rows that start with a remote image. Each row is built from the group
 * layout with an image view inserted in front, and pictures load through the ImageLoader
 * singleton, which the whole process shares. Subclasses supply the placeholder icon attribute and
 * fill the title, subtitle and image in bindHolder after calling super, which only plays the row
 * animation. release stops loading and drops the in-memory cache.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.adapters.ListDataAdapter;
import ru.landaria.player.adapters.ViewHolder;
import ru.landaria.player.utils.ResourceUtils;

public abstract class BaseVkAdapter extends ListDataAdapter {
    protected final ImageLoader imageLoader = ImageLoader.getInstance();
    protected final DisplayImageOptions displayOptions;

    @Override
    protected ViewHolder createViewHolder(int position, ViewGroup parent) {
        return createHolder(position, parent);
    }

    @Override
    protected void bindViewHolder(int position, ViewHolder holder) {
        // The cast holds because createViewHolder always returns the VkItemHolder built by
        // createHolder.
        bindHolder(position, (VkItemHolder)holder);
    }

    public BaseVkAdapter(Context context, ArrayList<?> data,
                          ListView lv){
        super(context, data,null, lv);
        // re-initialize the shared loader if it was already set up
        if (imageLoader.isInited())
            imageLoader.destroy();
        MainActivity.initImageLoader(context, imageLoader);
        // getEmptyIconRes returns a theme attribute, so it is resolved to a drawable id here. It
        // is a subclass method called from this constructor, so it must not depend on the
        // subclass's own fields, which are not yet set.
        int icon = ResourceUtils.resolveAttrResId(getEmptyIconRes(), context);
        // Images are cached on disk only. The same placeholder shows while loading, on failure and
        // for an empty URI.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .showImageForEmptyUri(icon)
                .showImageOnFail(icon)
                .showImageOnLoading(icon)
                .build();
    }

    @Override
    public void release() {
        imageLoader.stop();
        imageLoader.clearMemoryCache();
    }

    protected VkItemHolder createHolder(int position, ViewGroup parent) {
        View convertView = inflateView(R.layout.item_group, parent);
        ImageView icon = (ImageView)inflateView(
                ResourceUtils.resolveAttrResId(R.attr.layout_friend_group_image, context),
                (ViewGroup) convertView);
        int width = context.getResources().getDimensionPixelOffset(R.dimen.item_group_image_width);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int margin = context.getResources().getDimensionPixelOffset(R.dimen.item_group_image_margin_top_bottom);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image fills the row height minus equal top and bottom margins. Inserting it at index
        // 0 places it before the row's other children.
        params.setMargins(0, margin, 0, margin);
        ((ViewGroup)convertView).addView(icon, 0, params);
        return new VkItemHolder(convertView, icon);
    }

    protected void bindHolder(int position, VkItemHolder holder) {
        animateView(holder.itemView, position);
    }

    protected abstract int getEmptyIconRes();
}
