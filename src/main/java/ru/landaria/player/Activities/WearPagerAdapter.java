package ru.landaria.player.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import ru.landaria.player.fragments.ListWearFragment;
import ru.landaria.player.fragments.MenuWearFragment;
import ru.landaria.player.fragments.PlaybackWearFragment;

/**
 * The watch's three pages: the menu (0), the list (1, the main page) and the playback page (2).
 * Each fragment is added once under its tag and handed to the activity's field; a page scrolled
 * away is only detached.
 */
public class WearPagerAdapter extends PagerAdapter {
    private static final String[] TAGS = {"menuFragment", "listFragment", "playbackFragment"};

    private final MainWearActivity activity;
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    public WearPagerAdapter(MainWearActivity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        return TAGS.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = fragmentManager.findFragmentByTag(TAGS[position]);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = position == 0 ? new MenuWearFragment() : position == 1 ? new ListWearFragment() : new PlaybackWearFragment();
            transaction.add(container.getId(), fragment, TAGS[position]);
        }
        if (position == 0) {
            activity.menuFragment = (MenuWearFragment) fragment;
        } else if (position == 1) {
            activity.listFragment = (ListWearFragment) fragment;
        } else {
            activity.playbackFragment = (PlaybackWearFragment) fragment;
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
