/*
 * Shows the track list of one of the user's own playlists. The factory methods pack the title,
 * search text and album id, and optionally a preloaded track list, into the fragment's arguments
 * bundle. The menu getters pick the album menus.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import ru.landaria.player.R;
import ru.landaria.player.Utils.ItemsList;

public class ListPlaylistVkFragment extends AbstractVkListFragment {

    public static ListPlaylistVkFragment newInstance(String title, String search, long vkId) {
        Bundle arg = new Bundle();

        // The icon entry always stores the MyPlaylistsVk ordinal, whatever list opened this
        // screen.
        arg.putInt("icon", ItemsList.MyPlaylistsVk.ordinal());
        arg.putString("search", search);
        arg.putString("title", title);
        arg.putLong("vk_id", vkId);

        ListPlaylistVkFragment listPlaylistVkFragment = new ListPlaylistVkFragment();
        listPlaylistVkFragment.setArguments(arg);

        return listPlaylistVkFragment;
    }

    public static ListPlaylistVkFragment newInstance(String title, String search, ArrayList items, long vkId) {
        ListPlaylistVkFragment listMyMusicVkFragment = newInstance(title, search, vkId);
        // This builds on the first factory and adds the tracks to the same bundle that was already
        // set as the arguments.
        listMyMusicVkFragment.getArguments().putParcelableArrayList("tracks", items);
        return listMyMusicVkFragment;
    }

    @Override
    protected int getBarMenu() {
        return R.menu.action_vk_list_album;
    }

    @Override
    protected int getActionModeMenu() {
        return R.menu.action_mode_vk_album;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
