package ru.landaria.player.Fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.ObjectUtils;

/**
 * Page count follows the shared PlayingService.playlist.
 */
public class PlaybackPagerAdapter extends FragmentStatePagerAdapter {
    final PlaybackFragment fragment;

    public int pageCount;

    public PlaybackPagerAdapter(PlaybackFragment f, FragmentManager fm) {
        super(fm);
        fragment = f;
    }

    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance((Audio) PlayingService.playlist.get(position), position);
    }

    /** Extra padding a theme gives pages of a fixed size; none by default. */
    public int getCalckPadding() {
        return 0;
    }

    /** The page fragments the pager holds now. */
    public List<Fragment> getCurrentFragments() {
        List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
        return fragments == null ? new ArrayList<Fragment>() : fragments;
    }

    public void updatePageCount(boolean enabled) {
        // With an offscreen limit of 1, the next 3 calls of getItemPosition(Object) return POSITION_NONE
        // regardless of content.
        pageCount = enabled ? fragment.viewPager.getOffscreenPageLimit() * 2 + 1 : 0;
        super.notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Drops the cached cover for this position so color code does not read a stale entry.
        fragment.itemCache.remove(position);
    }

    @Override
    public int getCount() {
        return PlayingService.playlist.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // While pageCount is positive, each call only counts it down and returns POSITION_NONE.
        if (pageCount <= 0) {
            final PageFragment pf = (PageFragment)object;
            final String oldKey = pf.getTrackKey();
            if (oldKey != null) {
                final int position = pf.getPosition();
                // The stored position may now be past the end of the queue if the queue has
                // shrunk.
                if (position < PlayingService.playlist.size()) {
                    final String newKey = PlayerDatabase.getImageKey((Audio) PlayingService.playlist.get(position));
                    if (ObjectUtils.equalsNullSafe(oldKey, newKey)) {
                        final String oldPath = pf.getImageKey();
                        final String newPath = PlayerDatabase.getInstance().getImagePath(newKey);
                        if (ObjectUtils.equalsNullSafe(newPath, oldPath)) {
                            // A kept image is accepted only if its file was last modified more
                            // than 10000 ms ago; a newer file gives POSITION_NONE.
                            if (oldPath == null || new File(oldPath).lastModified() + 10000L < System.currentTimeMillis()) {
                                return POSITION_UNCHANGED;
                            }
                        }
                    }
                }
            }
        } else
            --pageCount;

        return POSITION_NONE;
    }
}
