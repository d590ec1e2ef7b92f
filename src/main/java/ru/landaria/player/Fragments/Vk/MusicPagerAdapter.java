/*
 * Supplies the four pages of the music host for whichever owner kind the host is showing. In order
 * the pages are tracks, wall, playlists and saved. The host's state.list picks the family (own,
 * groups or friends), and each page gets arguments from host.buildArgs built from that page's own
 * list kind and its position. Because of this, any list kind within a family yields the same four
 * pages. Tab titles come from the host's tab views, and getItemPosition leaves existing pages in
 * place.
 */
package ru.landaria.player.Fragments.Vk;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.R;

class MusicPagerAdapter extends FragmentPagerAdapter {
    final MyMusicHostFragment host;
    MusicPagerAdapter(MyMusicHostFragment host, FragmentManager fm) {
        super(fm);
        this.host = host;
    }

    @Override
    public int getCount() {
        // Matches the four positions handled in getItem. e_ indexes host.tabViews with the same
        // positions, so it needs an entry for each of them.
        return 4;
    }

    /**
     * FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for the
     * position yet. For example, with state.list GroupsSavedVk and position 2, the result is a
     * PlaylistsVkFragment with arguments from buildArgs(GroupsPlaylistsVk, 2). A list kind outside
     * the three families, or a position above 3, leaves fragment null.
     */
    @Override
    public Fragment getItem(int position) {
        AbsListFragment fragment = null;
        switch (host.state.list){
            case MyMusicVk:
            case MyWallVk:
            case MySavedVk:
            case MyPlaylistsVk:
                switch (position){
                    case 0:
                        fragment = new TracksVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.MyMusicVk, position));
                        break;
                    case 1:
                        fragment = new TracksVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.MyWallVk, position));
                        break;
                    case 2:
                        fragment = new PlaylistsVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.MyPlaylistsVk, position));
                        break;
                    case 3:
                        fragment = new TracksVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.MySavedVk, position));
                        break;

                }
                break;
            case GroupsMusicVk:
            case GroupsWallVk:
            case GroupsSavedVk:
            case GroupsPlaylistsVk:
                switch (position){
                    case 0:
                        fragment = new TracksVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.GroupsMusicVk, position));
                        break;
                    case 1:
                        fragment = new TracksVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.GroupsWallVk, position));
                        break;
                    case 2:
                        fragment = new PlaylistsVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.GroupsPlaylistsVk, position));
                        break;
                    case 3:
                        fragment = new TracksVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.GroupsSavedVk, position));
                        break;

                }
                break;
            case FriendsMusicVk:
            case FriendsWallVk:
            case FriendsPlaylistVk:
            case FriendsSavedVk:
                switch (position){
                    case 0:
                        fragment = new TracksVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.FriendsMusicVk, position));
                        break;
                    case 1:
                        fragment = new TracksVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.FriendsWallVk, position));
                        break;
                    case 2:
                        fragment = new PlaylistsVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.FriendsPlaylistVk, position));
                        break;
                    case 3:
                        fragment = new TracksVkFragment();
                        fragment.setArguments(host.buildArgs(ItemList.FriendsSavedVk, position));
                        break;
                }
                break;
        }
        return fragment;
    }

    /**
     * Returns the host's tab view for a page, and getPageTitle reads its text view.
     */
    public View e_(int position) {
        return host.tabViews[position];
    }

    /** The served tab strip (1.0.1) shows text tabs: each takes the text of its tab view. */
    @Override
    public CharSequence getPageTitle(int position) {
        return ((TextView) e_(position).findViewById(R.id.textTab)).getText();
    }

    @Override
    public int getItemPosition(Object object) {
        // -1 equals PagerAdapter.POSITION_UNCHANGED. After notifyDataSetChanged, every existing
        // page therefore keeps its place and is not recreated.
        return -1;
    }
}
