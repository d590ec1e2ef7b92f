/*
 * Hosts a four-page ViewPager of VK music lists (audio, wall, playlists, saved) for the state
 * passed in its arguments, opening on the page the state's list type selects. A
 * PagerSlidingTabStrip drives the pager. Its page events fade each tab's gradient view, set the
 * sliding menu's touch mode, and point the activity's list callbacks at the page's fragment. While
 * shown, it registers with the activity as color listener, selectable and read-only check, sets a
 * header offset of the tab height, and hides the activity's shadowView. onDestroyView undoes these
 * unless the activity is gone.
 */
package ru.landaria.player.Fragments.Vk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.ColorFilterListener;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.lists.ReadOnlyCheck;
import ru.landaria.player.Datas.lists.Selectable;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.Fragments.BaseFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class MyMusicHostFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ReadOnlyCheck, Selectable, ColorFilterListener {
    /**
     * Pixel height from the tab host style, read in onAttach, and 0 when the attribute is absent.
     * It is used as the activity's header offset.
     */
    private int tabHeight;
    private ViewPager pager;

    /**
     * The activity's shadowView, held here while this host hides it.
     */
    private View savedTabBar;
    private boolean indicatorColored, backgroundColored;
    private PagerSlidingTabStrip tabStrip;
    /**
     * One entry per tab, null where the tab layout has no gradient view. Its alpha and scale show
     * which tab is selected.
     */
    private View[] gradientViews;
    private int tabItemLayout;
    View[] tabViews;


    VkStateData state;

    public static MyMusicHostFragment newInstance(VkStateData state) {
        MyMusicHostFragment fragment = new MyMusicHostFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra.state", state);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.vk_host;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment f = getFragmentAt(pager.getCurrentItem());
        if (f != null)
            f.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The page selected before the current one, used to hand refreshing over in onPageSelected.
     */
    int previousPosition;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads pager, which initViews assigns.
        previousPosition = pager.getCurrentItem();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        readTabHeight(activity);
    }

    /**
     * The attribute defaults to 0, and the TypedArray is recycled even if the read throws.
     */
    private void readTabHeight(Activity activity) {
        TypedArray attrs = ResourceUtils.obtainStyledAttrs(activity, R.attr.tab_host_style, new int[]{
                android.R.attr.layout_height
        });
        try {
            tabHeight = attrs.getDimensionPixelSize(0, 0);
        } finally {
            attrs.recycle();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        MainActivity mainActivity = getMainActivity();

        mainActivity.attachListener(this);
        mainActivity.setSelectable(this);
        indicatorColored = ResourceUtils.getBoolean2(R.attr.tab_indicator_colored, mainActivity);
        backgroundColored = ResourceUtils.getBoolean2(R.attr.tab_background_colored, mainActivity);

        if (indicatorColored) {
            tabStrip.setIndicatorColor(AbsMainActivity.currentColor);
        }

        applyTabColors();
        tabViews[pager.getCurrentItem()].setActivated(true);

        // The activity's shadowView is taken and hidden while this host is shown, and
        // onDestroyView() hands it back. It must be read before it is set to null.
        savedTabBar = mainActivity.shadowView;
        mainActivity.shadowView = null;
        if (savedTabBar != null) {
            savedTabBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity mainActivity = getMainActivity();
        // If the activity is gone, nothing is restored.
        if (mainActivity == null || mainActivity.isActivityGone()) return;

        mainActivity.detachListener(this);
        mainActivity.setSelectable(null);
        if (savedTabBar != null)
            savedTabBar.setVisibility(View.VISIBLE);
        mainActivity.shadowView = savedTabBar;
        mainActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mainActivity.setHeaderOffset(0);
        mainActivity.setReadOnlyCheck(null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager reports position as the left page of the pair on screen. When it equals the
        // current item, the user is dragging toward the right page: the next tab's gradient grows
        // with the offset and the current one shrinks. Otherwise the left page is current minus
        // one, and since the offset measures how far it has moved off screen, the current tab gets
        // the offset and the left tab its complement. Example: current 2, position 1, offset 0.3
        // gives tab 2 the value 0.3 and tab 1 the value 0.7.
        int currentItem = pager.getCurrentItem();
        float complement = 1 - positionOffset;
        int nextItem;
        if (currentItem == position) {
            nextItem = currentItem + 1;
            // No page lies to the right of the last tab.
            if (nextItem == 4) return;
            setTabAlpha(nextItem, positionOffset);
            setTabAlpha(currentItem, complement);
        } else {
            nextItem = currentItem == 0 ? 1 : currentItem - 1;
            setTabAlpha(currentItem, positionOffset);
            setTabAlpha(nextItem, complement);
        }
    }

    // page fragments are looked up by the tag the pager adapter gives them
    private AbsListFragment getFragmentAt(int position) {
        return (AbsListFragment) getChildFragmentManager().
                findFragmentByTag("android:switcher:2131165622:" + position);
    }

    @Override
    public void onPageSelected(final int position) {
        MainActivity mainActivity = getMainActivity();

        // The first tab uses full-screen touch mode and every other tab none, the same rule as in
        // initViews.
        if (position == 0) {
            mainActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            mainActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }

        AbsListFragment listener = getFragmentAt(position);
        AppLog.logInfo("pull: onPageSelected position = " + position
                + " previousPosition = " + previousPosition
                + " listener " + listener);
        // The page's fragment may not exist yet or may need reloading. In either case the activity
        // is not pointed at it.
        if (listener != null && !listener.shouldReload()) {
            listener.attachSearchListeners();
            mainActivity.setListCallback(listener);
            mainActivity.setReadiness(listener);
            // Refreshing state moves from the previous page's fragment to this one. This is
            // skipped when previousPosition is -1.
            if (previousPosition != -1) {
                mainActivity.switchFragmentRefreshing(getFragmentAt(previousPosition), listener);
            }
        }

        previousPosition = position;

        // After 100 ms every tab is set to exactly selected or unselected, replacing values left
        // by partial scroll offsets.
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 4; i++) {
                    tabViews[i].setActivated(i == position);
                    setTabAlpha(i, i == position ? 1 : 0);
                }
            }
        }, 100);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean isSelectable() {
        // Only the first page reports itself selectable.
        return pager.getCurrentItem() == 0;
    }

    public boolean isCurrentFragment(Fragment f) {
        return f.equals(getFragmentAt(pager.getCurrentItem()));
    }

    @Override
    public void onColorFilterChanged(ColorFilter colorFilter) {
        // Skipped while shouldReload() holds. Only the current page is told of the new filter, and
        // then the tab strip colors are reapplied.
        if (shouldReload()) return;
        AbsListFragment listener = getFragmentAt(pager.getCurrentItem());
        if (listener != null) listener.onColorFilterChanged(colorFilter);
        if (indicatorColored)
            tabStrip.setIndicatorColor(AbsMainActivity.currentColor);
        applyTabColors();
    }

    @Override
    public boolean isReadOnly() {
        // Besides answering true, it sets the activity's header offset to the tab height. It also
        // has every page except the current one update its own header offset, skipping pages whose
        // fragment has not been created.
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null)
            mainActivity.setHeaderOffset(tabHeight);
        for (int i = 0; i < 4; i++) {
            if (i == pager.getCurrentItem()) continue;
            AbsListFragment f = getFragmentAt(i);
            if (f != null) f.updateHeaderOffset();
        }
        return true;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        pager = (ViewPager) rootView.findViewById(R.id.pagerTabs);
        // A limit of 4 keeps every other page alive next to the shown one, so their fragments stay
        // findable by tag.
        pager.setOffscreenPageLimit(4);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        state = getArguments().getParcelable("extra.state");

        // Wall list types open on tab 1, playlist types on tab 2, saved types on tab 3, and any
        // other type on the audio tab 0. Example: FriendsPlaylistVk opens on tab 2.
        int pos = 0;
        switch (state.list) {
            case MyWallVk:
            case FriendsWallVk:
            case GroupsWallVk:
                pos = 1;
                break;
            case MyPlaylistsVk:
            case GroupsPlaylistsVk:
            case FriendsPlaylistVk:
                pos = 2;
                break;
            case MySavedVk:
            case GroupsSavedVk:
            case FriendsSavedVk:
                pos = 3;
                break;
        }

        tabViews = new View[4];
        gradientViews = new View[4];
        tabItemLayout = ResourceUtils.resolveAttrResId(R.attr.tab_item_layout, getActivity());

        // Tab views are built before the adapter and strip are attached, and pos makes the start
        // tab's gradient visible from the outset.
        addTab(R.attr.tab_icon_audio, getString(R.string.audio), 0, pos, R.attr.tab_constant_bg_left);
        addTab(R.attr.tab_icon_wall, getString(R.string.wall), 1, pos, R.attr.tab_constant_bg_middle);
        addTab(R.attr.tab_icon_playlist, getString(R.string.Playlists), 2, pos, R.attr.tab_constant_bg_middle);
        addTab(R.attr.tab_icon_saved, getString(R.string.saved), 3, pos, R.attr.tab_constant_bg_right);

        MainActivity mainActivity = getMainActivity();
        if (pos == 0) {
            mainActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            mainActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }

        MusicPagerAdapter adapter = new MusicPagerAdapter(this, getChildFragmentManager());
        pager.setAdapter(adapter);
        // Jumps to the start tab without animation.
        pager.setCurrentItem(pos, false);
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(this);
        mainActivity.setHeaderOffset(tabHeight);
        mainActivity.setReadOnlyCheck(this);
    }

    /**
     * Each page gets a copy of the host state with its own list type and reset fields, plus its
     * page position. The host's own state is left unchanged.
     */
    Bundle buildArgs(ItemList type, int position) {
        Bundle args = new Bundle();
        VkStateData data = new VkStateData(state);
        data.list = type;
        data.resetFields();
        args.putParcelable("extra.state", data);
        args.putInt("position", position);
        return args;
    }

    private void applyTabColors() {
        // In colored-background mode the whole strip is tinted, and its background is first
        // swapped for a gradient when colorToGradient returns one. Otherwise only each tab's
        // gradient view is tinted and redrawn.
        if (backgroundColored) {
            Drawable background = ResourceUtils.colorToGradient(tabStrip.getBackground());
            if (background != null) {
                tabStrip.setBackgroundDrawable(background);
            }
            tabStrip.getBackground().setColorFilter(AbsMainActivity.currentColorFilter);
        } else {
            Drawable d;
            ColorFilter cf = AbsMainActivity.currentColorFilter;
            for (View v : gradientViews)
                if (v != null && (d = v.getBackground()) != null) {
                    d.setColorFilter(cf);
                    v.invalidate();
                }
        }
    }

    /**
     * A value of 1 shows the gradient at full size and opacity, and 0 hides it.
     */
    private void setTabAlpha(int pos, float v) {
        View v1 = gradientViews[pos];
        if (v1 != null) {
            v1.setScaleY(v);
            v1.setAlpha(v);
            v1.setScaleX(v);
        }
    }

    /**
     * libCurrentPos is the page the host opens on, and only that tab's gradient starts visible.
     */
    private void addTab(int iconResource, String text, int pos, int libCurrentPos, int bg) {
        View rootView = LayoutInflater.from(getActivity()).inflate(tabItemLayout, null);
        ((ImageView) rootView.findViewById(R.id.imageIcon)).setImageResource(ResourceUtils.resolveAttrResId(iconResource, getActivity()));
        ((TextView) rootView.findViewById(R.id.textTab)).setText(text);
        // Zero width with weight 1 splits the strip's width equally among the tabs.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        llp.weight = 1;
        rootView.setLayoutParams(llp);
        View gradientView = rootView.findViewById(R.id.viewGradient);
        tabViews[pos] = rootView;

        if (gradientView != null) {
            gradientViews[pos] = gradientView;
            if (libCurrentPos == pos) {
                gradientView.setAlpha(1);
                gradientView.setScaleY(1);
            } else {
                gradientView.setAlpha(0);
                gradientView.setScaleY(0);
            }
        }

        // The background comes from a theme attribute and may be null, which leaves the tab
        // without one.
        rootView.setBackgroundDrawable(ResourceUtils.getDrawableOrNull(bg, getActivity()));
    }
}
