/*
 * Drives the side menu of a Wear music player, which has three collapsible sections (phone, Vk and
 * Dropbox) and one selectable item view per menu entry. The layout comes from a WatchViewStub, so
 * the item views exist only after initViews runs from its inflation callback. Calls that may
 * arrive earlier, such as showMenu, setSectionsVisible and the title setters, either guard against
 * null views or only store state: the pending index, the title flags and the visibility
 * preferences. initViews applies that state once the views exist. A tap clears every highlight,
 * marks one view, records selectedItem and asks MainWearActivity to load the matching content,
 * mostly by sending a path string together with the item.
 */
package ru.landaria.player.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.List;

import ru.landaria.player.R;
import ru.landaria.player.activities.MainWearActivity;
import ru.landaria.player.utils.MenuItems;
import ru.landaria.player.Views.Compound.CompoundExpandable;
import ru.landaria.player.views.CompoundMainMenu;
import ru.landaria.player.Views.Compound.ExpandableFilter;

/**
 * Registered as the click listener of every item view in initViews, so onClick routes each tap to
 * handleMenuClick by view id.
 */
public class MenuWearFragment extends Fragment implements View.OnClickListener {
    /**
     * Set by setVkTitle whenever a non-null name is given, and read both by expandableListener and
     * by initViews when choosing the Vk section's first expanded state.
     */
    boolean hasVkTitle;
    boolean hasDropboxTitle;
    /**
     * Stays null until an item is selected, restored or clicked. onSaveInstanceState stores it
     * only when non-null.
     */
    private MenuItems selectedItem;
    /**
     * All item views are null until initViews runs, so selectItem, clearSelection and
     * handleMenuClick may only be used after the stub layout has been inflated.
     */
    private View currentPhone, myMusic, friends, groups, popular, searchVk;
    private View allSongs;
    private View artists, albums, playlists, folders, genres;
    private View vkCurrent;
    private View dropboxCurrent;
    private View foldersDropbox, playlistsDropbox, savedDropbox;
    /**
     * Section containers. setSectionsVisible and both title setters check these for null, so those
     * methods can be called before inflation without touching the views.
     */
    private CompoundMainMenu phoneMenu, vkMenu, dropboxMenu;
    private View recommendedVk, savedVk;
    /**
     * The value -1 means showMenu has not requested an index yet. Otherwise it holds the index
     * that itemFromIndex turns into the start item once the views exist.
     */
    private int pendingItemIndex = -1;

    // Returns true for a Vk or Dropbox section whose account title is not set
    private final ExpandableFilter expandableListener = new ExpandableFilter() {
        @Override
        public boolean accepts(CompoundExpandable view) {
            switch (view.getId()) {
                case R.id.rootVk:
                    if (!hasVkTitle)
                        return true;
                    break;
                case R.id.rootDropbox:
                    if (!hasDropboxTitle)
                        return true;
                    break;
            }
            return false;
        }
    };

    /**
     * Applies the shared static filter held by MainWearActivity to all three sections. Because the
     * sections are null before initViews, this may only be called after inflation.
     */
    public void applyColorFilter() {
        phoneMenu.setColorFilter(MainWearActivity.primaryFilter);
        vkMenu.setColorFilter(MainWearActivity.primaryFilter);
        dropboxMenu.setColorFilter(MainWearActivity.primaryFilter);
    }

    public MenuItems getSelectedItem() {
        return selectedItem;
    }

    /**
     * Keeps at most one item highlighted by clearing all of them first, then marking the single
     * view that matches the item. Unlike handleMenuClick, it only changes the highlight and sends
     * nothing to the activity.
     */
    public void selectItem(MenuItems item) {
        clearSelection();
        selectedItem = item;
        switch (item) {
            case Current:
                currentPhone.setSelected(true);
                break;
            case AllMusic:
                allSongs.setSelected(true);
                break;
            case Albums:
                albums.setSelected(true);
                break;
            case Artists:
                artists.setSelected(true);
                break;
            case Genres:
                genres.setSelected(true);
                break;
            case Playlists:
                playlists.setSelected(true);
                break;
            case Folders:
                folders.setSelected(true);
                break;
            case CurrentVk:
                vkCurrent.setSelected(true);
                break;
            case MyMusicVk:
                myMusic.setSelected(true);
                break;
            case FriendsVk:
                friends.setSelected(true);
                break;
            case GroupsVk:
                groups.setSelected(true);
                break;
            case PopularVk:
                popular.setSelected(true);
                break;
            case SearchVk:
                searchVk.setSelected(true);
                break;
            case SavedVk:
                savedVk.setSelected(true);
                break;
            case RecommendedVk:
                recommendedVk.setSelected(true);
                break;
            case CurrentDropbox:
                dropboxCurrent.setSelected(true);
                break;
            case FolderDropbox:
                foldersDropbox.setSelected(true);
                break;
            case SavedDropbox:
                savedDropbox.setSelected(true);
                break;
            case PlaylistDropbox:
                playlistsDropbox.setSelected(true);
                break;
        }
    }

    /**
     * Maps a source index to the current-queue entry of that source. For example, 2 gives
     * CurrentVk and 3 gives CurrentDropbox, while 0, 1, a negative value or any other number falls
     * back to the phone's Current.
     */
    public MenuItems itemFromIndex(int index) {
        switch (index) {
            case 2:
                return MenuItems.CurrentVk;
            case 3:
                return MenuItems.CurrentDropbox;
            default:
                return MenuItems.Current;
        }
    }

    /**
     * Stores the index first so initViews can use it if the views are not built yet. Then it
     * updates section visibility and both titles, each of which copes with missing views on its
     * own.
     */
    public void showMenu(final String vkName, final String dropboxName, final int index, final boolean showPhone, final boolean showVk, final boolean showDropbox) {
        pendingItemIndex = index;
        // The item is applied here only when nothing is selected yet and the views exist. An
        // existing selection is kept, and before inflation the pending index is applied later by
        // initViews.
        if (selectedItem == null && currentPhone != null) {
            selectedItem = itemFromIndex(pendingItemIndex);
            selectItem(selectedItem);
        }
        setSectionsVisible(showPhone, showVk, showDropbox);
        setVkTitle(vkName);
        setDropboxTitle(dropboxName);
    }

    /**
     * A section set to hidden uses GONE, so it takes no space in the scroll list.
     */
    public void setSectionsVisible(boolean showPhone, boolean showVk, boolean showDropbox) {
        if (phoneMenu != null) {
            phoneMenu.setVisibility(showPhone ? View.VISIBLE : View.GONE);
            vkMenu.setVisibility(showVk ? View.VISIBLE : View.GONE);
            dropboxMenu.setVisibility(showDropbox ? View.VISIBLE : View.GONE);
        }

        // The flags are written even when the views do not exist yet, because initViews reads
        // these same keys to set the sections' visibility after inflation.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putBoolean("phoneVisible", showPhone)
                .putBoolean("vkVisible", showVk)
                .putBoolean("dropboxVisible", showDropbox)
                .apply();
    }

    /**
     * A null name clears hasDropboxTitle and shows the default Dropbox label instead. getString
     * needs the fragment to be attached.
     */
    public void setDropboxTitle(String dropboxName) {
        hasDropboxTitle = dropboxName != null;
        if (dropboxMenu != null) {
            if (hasDropboxTitle) {
                dropboxMenu.setTitle(dropboxName);
            } else {
                dropboxMenu.setTitle(getString(R.string.dropbox));
            }
            // An expanded section loses its expansion when its title is removed. A section that
            // gets a title while collapsed expands only if the stored expanded flag it reads is
            // true.
            if (dropboxMenu.isExpanded() && !hasDropboxTitle) {
                dropboxMenu.collapse();
            } else if (hasDropboxTitle && !dropboxMenu.isExpanded() &&
                    getPreferences(getActivity()).getBoolean("isVkExpanded", false)) {
                dropboxMenu.expand();
            }
        }
    }

    /**
     * Works like setDropboxTitle, but for the Vk section: a null name shows the default Vk label
     * and collapses the section if it is open.
     */
    public void setVkTitle(String vkName) {
        hasVkTitle = vkName != null;
        if (vkMenu != null) {
            if (hasVkTitle) {
                vkMenu.setTitle(vkName);
            } else {
                vkMenu.setTitle(getString(R.string.vkontakte));
            }
            // Collapses on a lost title, and expands on a newly set title only when the stored
            // flag read here is true.
            if (vkMenu.isExpanded() && !hasVkTitle) {
                vkMenu.collapse();
            } else if (hasVkTitle && !vkMenu.isExpanded() &&
                    getPreferences(getActivity()).getBoolean("isDropboxExpanded", false)) {
                vkMenu.expand();
            }
        }
    }

    /**
     * Inflates only the container that holds the WatchViewStub. The real menu views are built
     * later, in the stub's callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_wear, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final WatchViewStub layoutStub = (WatchViewStub) view.findViewById(R.id.watch_view_stub_menu);
        // The stub picks its layout and inflates it after this call returns, so initViews runs
        // later, from this callback. Any field access before that point sees null views.
        layoutStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                initViews(watchViewStub, savedInstanceState);
            }
        });
    }

    /**
     * Binds all views, wires listeners, adjusts padding for the round layout, restores selection
     * and expansion, and finally applies the stored section visibility.
     */
    final void initViews(View v, Bundle savedInstanceState) {
        ScrollView scroller = (ScrollView) v.findViewById(R.id.scrollView);
        scroller.setVerticalScrollBarEnabled(false);
        phoneMenu = (CompoundMainMenu) v.findViewById(R.id.rootPhone);
        vkMenu = (CompoundMainMenu) v.findViewById(R.id.rootVk);
        dropboxMenu = (CompoundMainMenu) v.findViewById(R.id.rootDropbox);
        currentPhone = v.findViewById(R.id.menuCurrent);
        myMusic = v.findViewById(R.id.menuMyMusic);
        friends = v.findViewById(R.id.menuFriends);
        groups = v.findViewById(R.id.menuGroups);
        popular = v.findViewById(R.id.menuPopular);
        recommendedVk = v.findViewById(R.id.menuRecommendedVk);
        searchVk = v.findViewById(R.id.menuSearchVk);
        albums = v.findViewById(R.id.menuAlbums);
        allSongs = v.findViewById(R.id.menuAllSongs);
        artists = v.findViewById(R.id.menuArtists);
        genres = v.findViewById(R.id.menuGenres);
        playlists = v.findViewById(R.id.menuPlaylists);
        folders = v.findViewById(R.id.menuFolders);
        vkCurrent = v.findViewById(R.id.menuVkCurrent);
        savedVk = v.findViewById(R.id.menuSavedVk);
        foldersDropbox = v.findViewById(R.id.menuFoldersDropbox);
        dropboxCurrent = v.findViewById(R.id.menuDropboxCurrent);
        playlistsDropbox = v.findViewById(R.id.menuPlaylistsDropbox);
        savedDropbox = v.findViewById(R.id.menuSavedDropbox);
        // Both expandable sections use the same filter, which decides by view id whether the
        // section lacks its account title.
        vkMenu.setOnClickCompoundExpandableClickListener(expandableListener);
        dropboxMenu.setOnClickCompoundExpandableClickListener(expandableListener);
        genres.setOnClickListener(this);
        currentPhone.setOnClickListener(this);
        albums.setOnClickListener(this);
        allSongs.setOnClickListener(this);
        artists.setOnClickListener(this);
        playlists.setOnClickListener(this);
        recommendedVk.setOnClickListener(this);
        folders.setOnClickListener(this);
        myMusic.setOnClickListener(this);
        friends.setOnClickListener(this);
        savedVk.setOnClickListener(this);
        groups.setOnClickListener(this);
        popular.setOnClickListener(this);
        searchVk.setOnClickListener(this);
        vkCurrent.setOnClickListener(this);
        dropboxCurrent.setOnClickListener(this);
        foldersDropbox.setOnClickListener(this);
        playlistsDropbox.setOnClickListener(this);
        savedDropbox.setOnClickListener(this);
        // The host activity serves as the touch listener for the whole inflated menu, so
        // getWearActivity must return a MainWearActivity here.
        v.setOnTouchListener(getWearActivity());
        // This branch runs only when the inflated layout contains menuRoundContainer. It adds 28
        // dp, converted to pixels, to the top and bottom of the list and to the left of every item
        // and section title.
        if (v.findViewById(R.id.menuRoundContainer) != null) {
            int p = MainWearActivity.dpToPx(getResources(), 28);
            v.findViewById(R.id.linearRoot).setPadding(0, p, 0, p);
            genres.setPadding(p, 0, 0, 0);
            currentPhone.setPadding(p, 0, 0, 0);
            albums.setPadding(p, 0, 0, 0);
            allSongs.setPadding(p, 0, 0, 0);
            artists.setPadding(p, 0, 0, 0);
            playlists.setPadding(p, 0, 0, 0);
            recommendedVk.setPadding(p, 0, 0, 0);
            folders.setPadding(p, 0, 0, 0);
            myMusic.setPadding(p, 0, 0, 0);
            friends.setPadding(p, 0, 0, 0);
            savedVk.setPadding(p, 0, 0, 0);
            groups.setPadding(p, 0, 0, 0);
            popular.setPadding(p, 0, 0, 0);
            searchVk.setPadding(p, 0, 0, 0);
            vkCurrent.setPadding(p, 0, 0, 0);
            dropboxCurrent.setPadding(p, 0, 0, 0);
            foldersDropbox.setPadding(p, 0, 0, 0);
            playlistsDropbox.setPadding(p, 0, 0, 0);
            savedDropbox.setPadding(p, 0, 0, 0);
            dropboxMenu.titleView.setPadding(p, 0, 0, 0);
            phoneMenu.titleView.setPadding(p, 0, 0, 0);
            vkMenu.titleView.setPadding(p, 0, 0, 0);
        }
        SharedPreferences preferences = getPreferences(getActivity());
        // After recreation the saved ordinal wins. Expansion flags and the pending index are then
        // not applied, and each section keeps whatever its own view restores.
        if (savedInstanceState != null) {
            // An absent key reads as ordinal 0, which selects the first MenuItems constant.
            // Reordering the enum changes which item a saved ordinal restores.
            selectedItem = MenuItems.values()[savedInstanceState.getInt("item", 0)];
            selectItem(selectedItem);
        } else {
            boolean phoneExpanded = preferences.getBoolean("isPhoneExpanded", true);
            // A section starts expanded only if its stored flag is true and its title flag is
            // already set. If showMenu has not run yet, both title flags are false, so the Vk and
            // Dropbox sections start collapsed.
            boolean vkExpanded = preferences.getBoolean("isDropboxExpanded", false) && hasVkTitle;
            boolean dropboxExpanded = preferences.getBoolean("isVkExpanded", false) && hasDropboxTitle;
            phoneMenu.setInitialExpandedValue(phoneExpanded);
            vkMenu.setInitialExpandedValue(vkExpanded);
            dropboxMenu.setInitialExpandedValue(dropboxExpanded);
            // This applies an index that showMenu stored before the views existed.
            if (pendingItemIndex != -1) {
                selectedItem = itemFromIndex(pendingItemIndex);
                selectItem(selectedItem);
            }
        }
        // When nothing has been stored, only the phone section is shown, since its default is true
        // and the other two default to false.
        phoneMenu.setVisibility(preferences.getBoolean("phoneVisible", true) ? View.VISIBLE : View.GONE);
        vkMenu.setVisibility(preferences.getBoolean("vkVisible", false) ? View.VISIBLE : View.GONE);
        dropboxMenu.setVisibility(preferences.getBoolean("dropboxVisible", false) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedItem != null) {
            outState.putInt("item", selectedItem.ordinal());
        }
    }

    /**
     * Returns null while the fragment is detached. The cast throws if the host is another activity
     * type.
     */
    public MainWearActivity getWearActivity() {
        return (MainWearActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        handleMenuClick(v.getId());
    }

    /**
     * Clears every highlight first. An id with no case here leaves nothing highlighted and keeps
     * selectedItem unchanged.
     */
    public void handleMenuClick(int viewId) {
        clearSelection();
        MainWearActivity activity = getWearActivity();
        // Most branches highlight the view, set selectedItem and send the activity a path string
        // paired with the item.
        switch (viewId) {
            case R.id.menuCurrent:
                currentPhone.setSelected(true);
                selectedItem = MenuItems.Current;
                activity.sendMenuMessage("/wrAudios_curphone", selectedItem);
                break;
            case R.id.menuAllSongs:
                selectedItem = MenuItems.AllMusic;
                allSongs.setSelected(true);
                activity.sendMenuMessage("/wr_alltracks", selectedItem);
                break;
            case R.id.menuAlbums:
                selectedItem = MenuItems.Albums;
                albums.setSelected(true);
                activity.sendMenuMessage("/wrList_albums", selectedItem);
                break;
            case R.id.menuArtists:
                selectedItem = MenuItems.Artists;
                artists.setSelected(true);
                activity.sendMenuMessage("/wrList_artistes", selectedItem);
                break;
            case R.id.menuGenres:
                selectedItem = MenuItems.Genres;
                genres.setSelected(true);
                activity.sendMenuMessage("/wrList_genre", selectedItem);
                break;
            case R.id.menuPlaylists:
                selectedItem = MenuItems.Playlists;
                playlists.setSelected(true);
                activity.sendMenuMessage("/wrList_playlistphone", selectedItem);
                break;
            case R.id.menuFolders:
                selectedItem = MenuItems.Folders;
                folders.setSelected(true);
                activity.sendMenuMessage("/wrList_folders", selectedItem);
                break;
            case R.id.menuVkCurrent:
                vkCurrent.setSelected(true);
                selectedItem = MenuItems.CurrentVk;
                activity.sendMenuMessage("/wrAudios_vkcurrent", selectedItem);
                break;
            case R.id.menuMyMusic:
                myMusic.setSelected(true);
                selectedItem = MenuItems.MyMusicVk;
                // My Music sends no path. It hands the item to the activity's showMenu instead.
                activity.showMenu(selectedItem);
                break;
            case R.id.menuFriends:
                friends.setSelected(true);
                selectedItem = MenuItems.FriendsVk;
                activity.sendMenuMessage("/wrList_vkfriends", selectedItem);
                break;
            case R.id.menuGroups:
                groups.setSelected(true);
                selectedItem = MenuItems.GroupsVk;
                activity.sendMenuMessage("/wrList_vkgroups", selectedItem);
                break;
            // Popular is not requested by message. The awaited item is set and the panel item cleared
            // before the genres load as a list, and then the main page is shown.
            case R.id.menuPopular:
                popular.setSelected(true);
                selectedItem = MenuItems.PopularVk;
                activity.listFragment.waitMenuItem = MenuItems.PopularVk;
                activity.listFragment.waitPanelItem = null;
                activity.listFragment.onListLoaded(MainWearActivity.GENRES, null, null, selectedItem, null);
                activity.goToMainPage();
                break;
            case R.id.menuRecommendedVk:
                recommendedVk.setSelected(true);
                selectedItem = MenuItems.RecommendedVk;
                activity.sendMenuMessage("/wrAudios_vkrecomended", selectedItem);
                break;
            case R.id.menuSearchVk:
                // Voice search only starts the recognizer here, so the highlight stays cleared and
                // selectedItem keeps its old value. If recognition is cancelled, both remain that
                // way.
                startVoiceSearch();
                break;
            case R.id.menuSavedVk:
                savedVk.setSelected(true);
                selectedItem = MenuItems.SavedVk;
                activity.sendMenuMessage("/wrAudios_vksaved", selectedItem);
                break;
            case R.id.menuDropboxCurrent:
                dropboxCurrent.setSelected(true);
                selectedItem = MenuItems.CurrentDropbox;
                activity.sendMenuMessage("/wrAudios_dropbox_current", selectedItem);
                break;
            case R.id.menuPlaylistsDropbox:
                playlistsDropbox.setSelected(true);
                selectedItem = MenuItems.PlaylistDropbox;
                activity.sendMenuMessage("/wrList_dropbox_playlist", selectedItem);
                break;
            case R.id.menuFoldersDropbox:
                foldersDropbox.setSelected(true);
                selectedItem = MenuItems.FolderDropbox;
                activity.sendMenuMessage("/wrList_dropbox_folders", selectedItem);
                break;
            case R.id.menuSavedDropbox:
                savedDropbox.setSelected(true);
                selectedItem = MenuItems.SavedDropbox;
                activity.sendMenuMessage("/wrAudios_dropbox_saved", selectedItem);
                break;
        }
    }

    /**
     * Request code 378 is the value onActivityResult checks to recognise this recognizer's reply.
     */
    private void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, 378);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply to request 378 is handled. Every result code still reaches the
        // superclass afterwards.
        if (requestCode == 378 && resultCode == Activity.RESULT_OK) {
            List<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first, top-ranked transcription is used. An empty list leaves the selection
            // unchanged.
            if (result.size() > 0) {
                String text = result.get(0);
                searchVk.setSelected(true);
                selectedItem = MenuItems.SearchVk;
                MainWearActivity activity = getWearActivity();
                // The query bytes, encoded with the platform default charset, are kept on the list
                // fragment and also sent as the message payload.
                activity.listFragment.requestBytes = text.getBytes();
                activity.sendMenuMessageWithData("/wrAudios_vksearch", selectedItem, activity.listFragment.requestBytes);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Resets all item views, including searchVk, so selectItem and handleMenuClick can then mark
     * exactly one. Every view must already be bound by initViews.
     */
    private void clearSelection() {
        currentPhone.setSelected(false);
        vkCurrent.setSelected(false);
        allSongs.setSelected(false);
        albums.setSelected(false);
        artists.setSelected(false);
        playlists.setSelected(false);
        folders.setSelected(false);
        myMusic.setSelected(false);
        friends.setSelected(false);
        groups.setSelected(false);
        popular.setSelected(false);
        searchVk.setSelected(false);
        genres.setSelected(false);
        savedVk.setSelected(false);
        recommendedVk.setSelected(false);
        dropboxCurrent.setSelected(false);
        foldersDropbox.setSelected(false);
        playlistsDropbox.setSelected(false);
        savedDropbox.setSelected(false);
    }
}
