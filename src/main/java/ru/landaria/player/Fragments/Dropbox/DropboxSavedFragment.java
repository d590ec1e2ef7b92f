/*
 * Shows the tracks of a Dropbox saved folder or a Dropbox playlist, depending on the list kind in
 * the state given to newInstance. Tracks come from a DropboxLoadTask run on the thread pool, which
 * reports back through onResult (into showTracks) or onMessage (error text). When the fragment is
 * recreated, it instead reuses the playing service's queue or restores a saved error. showTracks
 * may also set up the playing list from saved preferences, and then fills or updates the
 * TrackAdapter through setTracks. Selection actions, drag reordering and the action menu each
 * depend on whether the list is DropboxSaved or DropboxPlaylist.
 */
package ru.landaria.player.Fragments.Dropbox;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.DropboxStateData;
import ru.landaria.player.Dialogs.ToDropBoxPlaylistDialog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.DropboxLoadTask;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.adapters.TrackAdapter;

public class DropboxSavedFragment extends AbsBoxTracksFragment  implements TaskListener {


    @Override
    public void onResult(Object result) {
        // The load task delivers its track list here, and a null result ends up as the Unknown
        // error message in showTracks.
        showTracks((ArrayList)result);
    }

    public static DropboxSavedFragment newInstance(DropboxStateData state) {
        DropboxSavedFragment fragment = new DropboxSavedFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra.state", state);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling only redraws the current rows, while disabling starts a full reload from
        // Dropbox.
        if (enabled) {
            if (listSource != null)
                ((TrackAdapter)listSource).notifyDataSetChanged();
        } else
            onRefreshStarted(null);
    }

    @Override
    protected void onItemMoved(int fromPosition, int toPosition, boolean wasPlaying) {
        // Swaps the two rows in the database table that matches the list kind; any other kind
        // cannot be reordered and throws.
        if (stateData.list == ItemList.DropboxSaved) {
            PlayerDatabase.getInstance().swapAudios((Audio) ((TrackAdapter)listSource).getItemAt(fromPosition), (Audio) ((TrackAdapter)listSource).getItemAt(toPosition), "dropbox_folders");
        } else if (stateData.list == ItemList.DropboxPlaylist) {
            PlayerDatabase.getInstance().swapAudios((Audio) ((TrackAdapter)listSource).getItemAt(fromPosition), (Audio) ((TrackAdapter)listSource).getItemAt(toPosition), "dropbox_playlist");
        } else {
            throw new UnsupportedOperationException("can't perform drag");
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // Shows the refresh indicator, then loads this kind and title off the main thread; the
        // result comes back through onResult or onMessage.
        refreshActivity(true);
        DropboxLoadTask loadTask = new DropboxLoadTask(getActivity());
        loadTask.setCallback(this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stateData.list, ((DropboxStateData)stateData).title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An error saved by onSaveInstanceState is shown again over an empty list instead of
        // reloading.
        if (savedInstanceState != null && savedInstanceState.containsKey("error_title")) {
            allTracks = new ArrayList();
            emptyLayout.setSubtitle(savedInstanceState.getString("error_subtitle"));
            emptyLayout.setTitle(savedInstanceState.getString("error_title"));
        } else {
            // On a fresh start, the service's list is reused instead of loading when this list is
            // the one already playing and the service queue is unchanged and not empty.
            if (savedInstanceState == null && stateData.equals(PlayingService.state) && !PlayingService.queueModified && PlayingService.playlist.size() != 0) {
                allTracks = PlayingService.playlist;
            } else {
                onRefreshStarted(null);
            }
        }
    }

    public void showTracks(ArrayList songs) {
        if (shouldReload())
            return;

        MainActivity activity = getMainActivity();
        refreshActivity(false);
        allTracks = songs;

        // A null list and an empty list get different error texts.
        if (songs == null)
            showError("Unknown error");
        else if (songs.size() == 0)
            showError(getString(R.string.pull_nothing_found));
        else {
            // The loaded list becomes the playing list only when nothing is queued yet, starting
            // at the last played position stored in preferences.
            if (PlayingService.playlist.size() == 0) {
                SharedPreferences pref = App.getPreferences();
                int index = pref.getInt("index_track", 0);
                int curTime = 0;
                boolean found = false;
                String title = pref.getString("last_title", "uk");
                String artist = pref.getString("last_artist", "uk");
                // Keep the saved index if it still points to the last track, otherwise look it up by artist and title
                if (allTracks.size() > index) {
                    Audio audio = (Audio) allTracks.get(index);
                    if (artist.equals(audio.getArtist()) && title.equals(audio.getTitle())) {
                        curTime = pref.getInt("Landaria.CurTime", 0);
                        found = true;
                    }
                }

                // For example, a saved index of 5 with only 3 tracks skips the direct check, so
                // the scan picks the first track matching artist and title, or falls back to index
                // 0.
                if (!found) {
                    for (int i = 0; i < allTracks.size(); ++i) {
                        Audio audio = (Audio) allTracks.get(i);
                        if (artist.equals(audio.getArtist()) && title.equals(audio.getTitle())) {
                            index = i;
                            curTime = pref.getInt("Landaria.CurTime", 0);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        index = 0;
                    }
                }

                activity.setPlayingList(allTracks, index, true, stateData, true, false);
            }

            setTracks(songs);
            refresh();
        }

        // Reapplies the current search text to the new contents, after an error as well.
        onSearchQuery(getSearchText());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // With no tracks to show, the error texts are kept so onActivityCreated can restore them;
        // otherwise old keys are removed so the next creation reloads.
        if (emptyLayout != null && (allTracks == null || allTracks.size() == 0)) {
            outState.putString("error_title", emptyLayout.getTitle());
            outState.putString("error_subtitle", emptyLayout.getSubtitle());
        } else {
            outState.remove("error_title");
            outState.remove("error_subtitle");
        }
    }

    @Override
    public void onMessage(String message) {
        if (shouldReload())
            return;

        // Clearing allTracks lets onSaveInstanceState store this message.
        allTracks = null;
        MainActivity activity = getMainActivity();
        activity.setRefreshing(false);
        if (listSource != null)
            ((TrackAdapter)listSource).setHideItems(true);
        showError(message);
    }


    @Override
    protected Fragment getHostFragment() {
        // Playlists use a new DropboxPlaylistFragment as host, while folders keep the base class
        // choice.
        return stateData.list == ItemList.DropboxPlaylist ? new DropboxPlaylistFragment() : super.getHostFragment();
    }

    @Override
    protected boolean isSearchDisabled() {
        return stateData.list == ItemList.DropboxPlaylist || super.isSearchDisabled();
    }

    @Override
    protected boolean onSelectedAction(int itemId, boolean[] selected) {
        ArrayList<Audio> tracks;
        switch (itemId){
            // Each handled action first picks the selected tracks from the adapter items using the
            // boolean mask.
            case R.id.itemDeleteCache:
                tracks = filterByMask(selected, ((TrackAdapter)listSource).items);
                removeFromCache(tracks);
                removeSelected(selected);
                break;
            case R.id.itemDeleteTrack: {
                tracks = filterByMask(selected, ((TrackAdapter)listSource).items);
                // Deletes the tracks from the playlist named by the state title, then drops their
                // rows from the list.
                PlayerDatabase.getInstance().removeFromDropboxPlaylist(((DropboxStateData)stateData).title, tracks);
                removeSelected(selected);
                break;
            }
            case R.id.itemToPlaylist: {
                tracks = filterByMask(selected, ((TrackAdapter)listSource).items);
                ToDropBoxPlaylistDialog.newInstance(tracks).show(getFragmentManager(), "ToDropBoxPlaylistDialog");
                break;
            }
            case R.id.itemDownload: {
                tracks = filterByMask(selected, ((TrackAdapter)listSource).items);
                downloadTracks(tracks);
                break;
            }
            default:
                // Unhandled ids go to the base class, and handled ones return true below.
                return super.onSelectedAction(itemId, selected);
        }
        return true;
    }

    @Override
    protected int getMenuResId() {
        int menuId;
        if (ItemList.DropboxPlaylist.equals(stateData.list)) {
            menuId = R.menu.action_mode_dropbox_playlists;
        } else if (ItemList.DropboxSaved.equals(stateData.list)) {
            menuId = R.menu.action_mode_dropbox_saved;
        } else {
            // Any other list kind has no action menu.
            throw new IllegalArgumentException("Unknown item list");
        }

        return menuId;
    }

    @Override
    protected void setTracks(ArrayList songs) {
        MainActivity activity = getMainActivity();
        // The first call creates the adapter and marks the playing track, and later calls unhide
        // and replace the items on the existing adapter.
        if (listSource == null) {
            listSource = new TrackAdapter(songs, activity, true, false, createActionHelper(), listView, ListSection.DROPBOX);
            listView.setAdapter((TrackAdapter) listSource);
            selectPlayingTrack();
        } else {
            ((TrackAdapter)listSource).hideItems = false;
            ((TrackAdapter)listSource).setItems(songs);
            releaseSource(listSource);
        }
    }
}
