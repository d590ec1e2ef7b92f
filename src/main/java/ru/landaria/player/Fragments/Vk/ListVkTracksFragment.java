/*
 * Shows tracks from several list sources, created through factories that store the type ordinal,
 * owner id, search text, optional tracks and an optional second id in the arguments. For the four
 * saved list types, a drag reorder is applied as a chain of adjacent swaps on the shown list. Each
 * swap is mirrored in the database cache, and all of them run inside one transaction. If that list
 * is also the playing playlist, the service, playback panel and saved index are updated.
 * refreshAdapter only persists the list state, including the second id.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Fragments.SettingsFragment;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Utils.ItemsList;
import ru.landaria.player.Utils.PlaylistUtils;

public class ListVkTracksFragment extends AbstractVkListFragment {

    public static ListVkTracksFragment newInstance(String title, ItemsList type, String search, long oid) {
        Bundle arg = new Bundle();

        arg.putInt("icon", type.ordinal());
        arg.putString("search", search);
        arg.putString("title", title);
        arg.putLong("vk_id", oid);

        ListVkTracksFragment listVkTracksFragment = new ListVkTracksFragment();
        listVkTracksFragment.setArguments(arg);

        return listVkTracksFragment;
    }

    public static ListVkTracksFragment newInstance(String title, ItemsList type, String search,
                                                   long oid, long oid2) {

        ListVkTracksFragment listVkTracksFragment = newInstance(title, type, search, oid);
        // The second id is stored under vk_id2. onCreate reads it back as 0 when a factory did not
        // set it.
        listVkTracksFragment.getArguments().putLong("vk_id2", oid2);
        return listVkTracksFragment;
    }

    public static ListVkTracksFragment newInstance(String title, ItemsList type, String search,
                                                   long oid, ArrayList items) {

        ListVkTracksFragment listVkTracksFragment = newInstance(title, type, search, oid);
        listVkTracksFragment.getArguments().putParcelableArrayList("tracks", items);
        return listVkTracksFragment;
    }

    public static ListVkTracksFragment newInstance(String title, ItemsList type, String search,
                                                   long oid, ArrayList items, long oid2) {

        ListVkTracksFragment listVkTracksFragment = newInstance(title, type, search, oid, items);
        listVkTracksFragment.getArguments().putLong("vk_id2", oid2);
        return listVkTracksFragment;
    }

    @Override
    protected int getBarMenu() {
        return R.menu.action_vk;
    }

    @Override
    protected int getActionModeMenu() {
        return R.menu.action_mode_vk;
    }

    @Override
    protected void refreshAdapter() {
        SharedPreferences sp = PlaylistUtils.getPreferences(getActivity());
        // Saves the title, type, ids and current search text to preferences instead of rebuilding
        // the adapter.
        PlaylistUtils.saveListState(title, listType, sp, vkId, getSearchQuery(), vkId2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vkId2 = getArguments().getLong("vk_id2");
    }

    @Override
    public void onItemMove(int from, int to) {
        if (listType == ItemsList.SavedVk || listType == ItemsList.FriendsSavedVk ||
                listType == ItemsList.GroupsSavedVk || listType == ItemsList.MySavedVk) {
            MainActivity activity = getMainActivity();
            // The new playing index is worked out before any swap changes the list.
            boolean editingCurrent = PlaylistUtils.isSameList(PlayingService.playlist, statusView.list);
            int newCurrent = -1;

            if (editingCurrent) {
                newCurrent = getMovedPlayingIndex(from, to);
            }

            PlayerDatabase cache = PlayerDatabase.getInstance();
            // Every swap shares one transaction. If an exception skips setTransactionSuccessful,
            // endTransaction in finally rolls back the cache changes.
            cache.database.beginTransactionNonExclusive();
            try {

            // Bubbling the item one step at a time keeps the order of the rest. Moving from 5 to 2
            // swaps (5,4), (4,3) and (3,2), so the item lands at 2 and items 2 to 4 shift down by
            // one.
            if (from > to) {
                for (int i = from; i > to; i--) {
                    swapItems(i, i - 1, cache);
                }
            } else if (to > from) {
                for (int i = from; i < to; i++) {
                    swapItems(i, i + 1, cache);
                }
            } else {
                // Equal indices are rejected. The exception is thrown inside try, so the
                // transaction ends without being marked successful.
                throw new IllegalArgumentException("from " + from + " cannot be equal to " + to);
            }

            cache.database.setTransactionSuccessful();
            } finally {
                cache.database.endTransaction();
            }

            // newCurrent stays -1 unless the moved list is the playing playlist.
            if (newCurrent >= 0) {
                PlayingService.setPlaylist(statusView.list, newCurrent);
                activity.playbackPanel.onIndexChanged(newCurrent);
                statusView.setPlayingPosition(newCurrent);

                // The index preference is written only when newCurrent differs from
                // PlayingService.currentIndex as read after setPlaylist.
                if (newCurrent != PlayingService.currentIndex)
                    SettingsFragment.getMainPreferences().edit().putInt("index", newCurrent).apply();
            }

            statusView.notifyDataSetChanged();

        } else {
            super.onItemMove(from, to);
        }
    }

    private void swapItems(int from, int to, PlayerDatabase cache) {
        Audio first = (Audio) statusView.getItemAt(from);
        Audio second = (Audio) statusView.getItemAt(to);

        statusView.list.set(from, second);
        statusView.list.set(to, first);

        // The same pair is swapped in the cache, keeping the stored order in step with the list.
        cache.swapCachedVk(first, second);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
