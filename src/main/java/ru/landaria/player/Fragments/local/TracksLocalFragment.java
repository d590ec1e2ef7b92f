/*
 * Shows the tracks of one local source, chosen by the PhoneStateData in its arguments: an album,
 * artist, genre, playlist, playlist file or the recently added list. On view creation the tracks
 * come from saved error texts, from the playing service's queue when it is the same unmodified
 * source, or from a fresh load, and are wrapped in a TrackAdapter. Playlist sources can be
 * reordered and have rows deleted from the database, and getHostFragment picks the list fragment
 * that matches the source.
 */
package ru.landaria.player.Fragments.local;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.R;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.MainActivity;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.adapters.TrackAdapter;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ToastUtils;

public class TracksLocalFragment extends AbsTracksLocalFragment {
    public static TracksLocalFragment newInstance(PhoneStateData state) {
        TracksLocalFragment fragment = new TracksLocalFragment();
        Bundle bundle = new Bundle();
        // The state goes into the fragment arguments, so it is kept when the fragment is
        // recreated.
        bundle.putParcelable("extra.state", state);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onSortSelected(int id, int item, boolean newState) {
        // Only playlist sources can be resorted: allTracks is written as the playlist's stored
        // tracks, and any other source throws.
        if (((PhoneStateData)stateData).list == ItemList.Playlist)
            database.replaceTracks(allTracks, ((PhoneStateData)stateData).title, true);
        else
            throw new UnsupportedOperationException();
        // The saved sort choice is then cleared with commit, which writes before returning.
        App.getPreferences().edit().putInt("sortPlaylist_post", -1)
                .putBoolean("sortPlaylist_check", false)
                .putString("sortPlaylist", null)
                .commit();
    }

    /**
     * A dragged row of a playlist: the new order is written, as a resort is, and the list loads
     * again, its rows then holding their new ids.
     */
    @Override
    protected void onItemMoved(int from, int to, boolean wasPlaying) {
        if (((PhoneStateData)stateData).list == ItemList.Playlist) {
            onSortSelected(from, to, wasPlaying);
            setEnabled(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // onHidden runs on the adapter before the base class disables the fragment, pairing with
        // the onShown call in onViewCreated.
        if (!enabled)
            ((TrackAdapter)listSource).onHidden();
        super.setEnabled(enabled);
    }

    @Override
    protected Fragment getHostFragment() {
        Fragment fragment;
        // Album sources, and Artist sources with an artist, lead to that artist's albums; an
        // Artist source with an empty artist leads to all artists; the three playlist kinds lead
        // to the playlist list.
        switch (((PhoneStateData)stateData).list) {
            case Album:
                fragment = AlbumFragment.newInstance(((PhoneStateData)stateData).artist);
                break;
            case Artist:
                if (TextUtils.isEmpty(((PhoneStateData)stateData).artist))
                    fragment = new ArtistFragment();
                else
                    fragment = AlbumFragment.newInstance(((PhoneStateData)stateData).artist);
                break;
            case Genre:
                fragment = new GenresFragment();
                break;
            case Playlist:
            case RecentlyAdded:
            case PlsFile:
                fragment = new PlaylistFragment();
                break;
            default:
                fragment = super.getHostFragment();
        }
        return fragment;
    }

    @Override
    protected boolean isSearchDisabled() {
        // Search is turned off for every source listed here; others defer to the base class.
        switch (((PhoneStateData)stateData).list) {
            case Genre:
            case Album:
            case Artist:
            case Playlist:
            case RecentlyAdded:
            case PlsFile:
                return true;
            default:
                return super.isSearchDisabled();
        }
    }

    @Override
    protected String getEmptySubtitle() {
        if (((PhoneStateData)stateData).list == ItemList.Playlist)
            return getString(R.string.click_on_for_add_to_playlist);
        else
            return getString(R.string.pull_for_scanning);
    }

    @Override
    protected boolean onSelectedAction(int itemId, boolean[] mask) {
        boolean result;
        switch (itemId) {
            case R.id.itemPlayAll:
                // Both actions refuse to run while a worker thread is busy, show the wait toast
                // and still report the action as handled.
                if (WorkerThread.running) {
                    ToastUtils.showShortRes(R.string.please_wait);
                    result = true;
                } else {
                    // The checked rows become the playing list, starting at index 0.
                    getMainActivity().setPlayingList(filterByMask(mask, ((TrackAdapter)listSource).items), 0, false,
                            stateData, false, true);
                    result = true;
                }
                break;
            case R.id.itemDeleteTrack:
                if (WorkerThread.running) {
                    ToastUtils.showShortRes(R.string.please_wait);
                    result = true;
                } else {
                    MainActivity activity = getMainActivity();
                    // Whether the playing queue equals the shown list is worked out before
                    // anything is removed, and removeSelected receives it.
                    boolean equal = PlayerUtils.areListsEqual(PlayingService.playlist, ((TrackAdapter)listSource).items);
                    if (((PhoneStateData)stateData).list == ItemList.Playlist) {
                        database.database.beginTransactionNonExclusive();
                        // For a playlist the checked tracks are collected before removeSelected
                        // runs, then each is removed from the stored playlist named by the title,
                        // all inside one transaction.
                        ArrayList<Audio> tracks = filterByMask(mask, ((TrackAdapter)listSource).items);
                        removeSelected(activity, mask, equal);
                        for (Audio track : tracks) {
                            database.removeTrack(track, ((PhoneStateData)stateData).title);
                        }
                        database.database.setTransactionSuccessful();
                        database.database.endTransaction();
                    } else {
                        removeSelected(activity, mask, equal);
                    }
                    result = true;
                }
                break;
            default:
                result = super.onSelectedAction(itemId, mask);
        }
        return result;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.action_mode_option;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the saved state holds error texts, the list starts empty and those texts are shown
        // again.
        if (savedInstanceState != null && savedInstanceState.containsKey("error_title")) {
            allTracks = new ArrayList<>();
            emptyLayout.setSubtitle(savedInstanceState.getString("error_subtitle"));
            emptyLayout.setTitle(savedInstanceState.getString("error_title"));
        } else if (savedInstanceState == null && ((PhoneStateData)stateData).equals(PlayingService.state) && !PlayingService.queueModified && PlayingService.playlist.size() != 0) {
            allTracks = PlayingService.playlist;
        } else {
            allTracks = PlayerUtils.loadTracks((PhoneStateData)stateData);
        }
        MainActivity activity = getMainActivity();
        // The playlist flag and compact mode are both on only for Playlist sources.
        listSource = new TrackAdapter(allTracks, activity, ((PhoneStateData)stateData).list == ItemList.Playlist, false, createDeleteHelper(), listView, ListSection.PHONE);
        ((TrackAdapter)listSource).setCompactMode(((PhoneStateData)stateData).list == ItemList.Playlist);
        if (isFragmentVisibleInHost())
            ((TrackAdapter)listSource).onShown();
        listView.setAdapter(listSource);
        showEmptyState();
        if (((TrackAdapter)listSource).getDataCount() == 0) {
            showEmptyTracks();
        }
    }
}
