/*
 * Drives a watch list screen that shows tracks and category lists received through
 * MainWearActivity, and turns taps, panel buttons and pull-to-refresh into message requests sent
 * through that activity. Each request records the expected menu and panel in waitMenuItem and
 * waitPanelItem and turns the refresh indicator on. The replies arrive through onListLoaded,
 * onAudiosLoaded and onLoadError, which act only when they match that pair, then swap or reuse a
 * single adapter and reset the indicator. Playback updates come through onItemsLoaded and
 * updateListPosition, which replace rows and scroll only while loaded is true. onViewCreated must
 * run first, and the four panel buttons exist only once the WatchViewStub has inflated its layout.
 */
package ru.landaria.player.fragments;

import android.app.Fragment;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.reflect.Field;

import ru.landaria.player.R;
import ru.landaria.player.activities.MainWearActivity;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.MediaUtils;
import ru.landaria.player.utils.MenuItems;
import ru.landaria.player.utils.PanelItems;
import ru.landaria.player.views.ItemsAdapter;
import ru.landaria.player.views.StatusView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Serves as the list's item click listener and as the pull-to-refresh listener. Both roles share
 * the fields below with the activity's callbacks, so every entry point runs on the UI thread
 * against one set of state.
 */
public class ListWearFragment extends Fragment implements AdapterView.OnItemClickListener,
        uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {
    /**
     * Row texts, indexed by list position in getSelectedBytes and onItemClick. In Folders and
     * FolderDropbox the first ids.length entries are subfolders and the rest are tracks. Starts as
     * an empty array in onViewCreated.
     */
    String[] titles;
    /**
     * Replaced together with titles whenever a result or playback update is accepted.
     */
    String[] keys;

    /**
     * Payload of the last drill-in request: a row title's bytes, the output of getSelectedBytes,
     * or null. onRefreshStarted sends it again to repeat that request.
     */
    public byte[] requestBytes;
    /**
     * Bytes of the id of the playlist row picked in onItemClick, made with MediaUtils.longToBytes.
     * onRefreshStarted resends it while tracks from a Playlist panel are shown.
     */
    private byte[] playlistBytes;
    /**
     * True while the rows are tracks (set by onAudiosLoaded) and false for category lists (set by
     * onListLoaded). It decides what a tap does, which refresh message is sent, and whether the
     * panel collapses or hides.
     */
    private boolean audiosMode;

    /**
     * Menu whose data is on screen. waitMenuItem is the menu last requested; onAudiosLoaded and
     * onListLoaded ignore results for any other menu.
     */
    public MenuItems currentMenuItem;
    public MenuItems waitMenuItem;

    /**
     * Panel of the data on screen. A null waitPanelItem makes the load callbacks accept a result
     * for any panel.
     */
    public PanelItems currentPanelItem;
    public PanelItems waitPanelItem;

    /**
     * Per-row ids of a category list, set to null when tracks arrive. In folder menus its length
     * is the number of subfolder rows before the first track.
     */
    long[] ids;

    //Позиция выбранного пункта в списке
    private int selectedPosition;

    /**
     * True once the user has started a track from the shown rows, so playback updates may replace
     * and scroll them. Each newly accepted list or track set clears it, keeping a freshly browsed
     * list from being overwritten until a track is picked.
     */
    public boolean loaded;
    /**
     * Index of the playing track among track rows only. In folder menus it excludes the subfolder
     * rows.
     */
    int playPosition;
    /**
     * Track index just requested with "/wload", or -1 for none. If the next updateListPosition
     * reports that same index, the list does not scroll, since the user just tapped that row.
     */
    int pendingPosition = -1;
    /**
     * Volatile, so a write from one thread is seen by a later read on another thread.
     */
    volatile boolean scrolling;
    /**
     * Stays 0 on rectangular screens. On round screens it is the list's top and bottom padding and
     * is also given to slidingPanel.
     */
    public int sideMargin;

    //View с togglebuttons для SlidingPanel
    View panelView;

    //Идет ли процесс обновления
    boolean loadRequested;

    /**
     * Set in onViewCreated. Every other method assumes it is non-null.
     */
    ListView listView;
    public SlidingUpPanelLayout slidingPanel;

    //Togglebuttons
    private View musicButton;
    /**
     * These four buttons, and musicButton, stay null until the stub inflates. clearSelection,
     * refreshMenu and setImageButtonsFilter must not run before then.
     */
    private View wallButton;
    private View playlistButton;
    private View savedButton;

    /**
     * pullAttacher is built in onViewCreated from the ptr_container layout and attached to
     * pullLayout in setupPullToRefresh.
     */
    public PullToRefreshLayout pullLayout;
    public PullToRefreshAttacher pullAttacher;
    /**
     * Header transformer of the refresh header. Its progress bar color comes from the paddingTop
     * argument of updateListPosition and onItemsLoaded.
     */
    private uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer refreshOptions;

    /**
     * The single adapter in use. Code that binds data reuses it when its class fits the new
     * content; otherwise it creates one of the right class and sets it on listView.
     */
    private ItemsAdapter adapter;
    /**
     * Cached after the first reflective lookup in setFastScrollColor, so later recolors skip the
     * reflection.
     */
    private Drawable fastScrollThumb;

    /**
     * Overlay that shows errors or "nothing found" over listView. While it is shown,
     * onRefreshStarted declines new pulls.
     */
    private StatusView statusView;

    /**
     * Does nothing when the view has no layout params. Otherwise it changes only the height and
     * reapplies the params, which requests a new layout.
     */
    public static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Casts the host activity, so this fragment must be hosted by MainWearActivity. The result is
     * null while the fragment is detached.
     */
    public MainWearActivity getWearActivity() {
        return (MainWearActivity) getActivity();
    }

    /**
     * Inflates without attaching to container; the fragment manager adds the returned root itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rect_list_tracks, container, false);
    }

    /**
     * Устанавливаем цвет ползунка быстрой прокрутки listView,
     * используя рефлексию и API 21.
     *
     * @param colorFilter цвет фильтра
     */
    protected void setFastScrollColor(ColorFilter colorFilter) {
        // Skipped below API 21 and whenever fast scroll is off, as it is on round screens after
        // the stub inflates.
        if (Build.VERSION.SDK_INT >= 21 && listView.isFastScrollEnabled()) {
            //если уже получали Drawable пытаемся просто изменить цвет
            if (fastScrollThumb != null) {
                fastScrollThumb.setColorFilter(colorFilter);
                // An alpha of 178 out of 255 leaves the thumb about 70% opaque.
                fastScrollThumb.setAlpha(178);
                return;
            }
            try {
                // Reads the private AbsListView field mFastScroller and then its mThumbImage view
                // through reflection. Any failure along the way, such as a field absent on the
                // running platform, falls through to the empty catch and keeps the default thumb.
                Field mFastScrollerFieldReference = AbsListView.class.getDeclaredField("mFastScroller");
                mFastScrollerFieldReference.setAccessible(true);
                Object mFastScroller = mFastScrollerFieldReference.get(listView);

                Field mThumbDrawableFieldReference = mFastScroller.getClass().getDeclaredField("mThumbImage");
                mThumbDrawableFieldReference.setAccessible(true);
                ImageView thumbImage = (ImageView) mThumbDrawableFieldReference.get(mFastScroller);

                // The drawable is stored before it is tinted, so the next call takes the early
                // return above.
                fastScrollThumb = thumbImage.getDrawable();
                fastScrollThumb.setAlpha(178);
                fastScrollThumb.setColorFilter(colorFilter);
            } catch (Exception e) {
                // Do nothing!  Just fall back to default.
            }
        }
    }

    /**
     * Must run after pullAttacher has been created in onViewCreated.
     */
    private void setupPullToRefresh() {
        pullLayout.setPullToRefreshAttacher(pullAttacher);
        pullLayout.allChildrenArePullable();

        // For LinearLayout children the delegate always reports ready, so a pull can start
        // wherever their content is scrolled.
        pullAttacher.useViewDelegate(LinearLayout.class, new uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate() {
            @Override
            public boolean isReadyForPull(View view, float v, float v2) {
                return true;
            }
        });
    }

    /**
     * The order matters: listView must exist before StatusView wraps it, and pullAttacher before
     * setupPullToRefresh uses it. The button fields are filled later, by the stub listener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(touchListener);
        // Enabled for every screen at first; the round-screen branch below turns it off again.
        listView.setFastScrollEnabled(true);

        pullLayout = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh);
        statusView = new StatusView(getActivity(), listView);
        statusView.setWarningText(getString(R.string.error));

        refreshOptions = new uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer();
        final FrameLayout container = (FrameLayout) view.findViewById(R.id.ptr_container);

        pullAttacher = new PullToRefreshAttacher(
                getActivity(),
                new Options.Builder().headerTransformer(refreshOptions).headerLayout(R.layout.dialog_header).build(), container);
        pullAttacher.setOnRefreshListener(this);
        setupPullToRefresh();

        slidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_tabs);
        slidingPanel.setEnableDragViewTouchEvents(true);
        // The slide offset is used directly as the alpha of the button row, so the buttons fade in
        // as the panel is dragged open. panelView must already be inflated for this to work.
        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
                panelView.setAlpha(v);
            }
        });

        // Initial state: no rows, loaded true and track mode. With waitMenuItem null, the load
        // callbacks drop every result until a request sets a wait menu.
        titles = new String[0];
        loaded = true;
        waitMenuItem = null;
        loadRequested = false;
        audiosMode = true;

        // The stub inflates either a round or a rectangular layout. The presence of roundTabId in
        // that layout is what marks the round case.
        WatchViewStub listWatchViewStub = (WatchViewStub) view.findViewById(R.id.watch_view_stub_right_panel);
        listWatchViewStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                boolean isRound = stub.findViewById(R.id.roundTabId) != null;
                // On round screens the list is padded top and bottom, the refresh container moves
                // down by the same margin and narrows to 120 dp, and fast scroll and the scroll
                // bar are turned off.
                if (isRound) {
                    sideMargin = getResources().getDimensionPixelSize(R.dimen.round_item_side_margin);
                    listView.setPadding(0, sideMargin, 0, sideMargin);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    if (lp != null) {
                        lp.topMargin = sideMargin;
                        lp.width = MainWearActivity.dpToPx(getResources(), 120);
                        container.requestLayout();
                    }
                    listView.setFastScrollEnabled(false);
                    listView.setVerticalScrollBarEnabled(false);
                    slidingPanel.sideMargin = sideMargin;
                }
                // Runs for both shapes, so the buttons exist however the stub resolves.
                initImageButtons(stub);
            }
        });
    }

    /**
     * All four buttons share imageClickListener, which tells them apart by view id. The button row
     * starts fully transparent and becomes visible only through the panel's slide callback.
     */
    private void initImageButtons(View stub) {
        musicButton = stub.findViewById(R.id.imageMusic);
        wallButton = stub.findViewById(R.id.imageWall);
        playlistButton = stub.findViewById(R.id.imagePlaylist);
        savedButton = stub.findViewById(R.id.imageSaved);
        musicButton.setOnClickListener(imageClickListener);
        wallButton.setOnClickListener(imageClickListener);
        playlistButton.setOnClickListener(imageClickListener);
        savedButton.setOnClickListener(imageClickListener);
        panelView = stub.findViewById(R.id.linearPanel);
        panelView.setAlpha(0.0f);
    }

    /**
     * Builds a payload of 8 reserved bytes holding ids[selectedPosition], written by
     * MediaUtils.writeLong, followed by the title's bytes in the platform charset. Example: a
     * 3-byte title gives an 11-byte array, with the title at offsets 8 to 10. Returns null when
     * titles has no entry at selectedPosition; ids must have one there.
     */
    public byte[] getSelectedBytes() {
        byte[] bytes = null;
        if (titles != null && titles.length > selectedPosition) {
            byte[] temp = titles[selectedPosition].getBytes();
            bytes = new byte[temp.length + 8];
            System.arraycopy(temp, 0, bytes, 8, temp.length);
            MediaUtils.writeLong(ids[selectedPosition], bytes, 0);
        }
        return bytes;
    }

    /**
     * Handles a panel button tap. It marks the tapped button, maps its id to waitPanelItem,
     * records the menu selected in menuFragment as waitMenuItem, shows the refresh indicator, then
     * sends the request for that menu and panel pair.
     */
    private final View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearSelection();
            view.setSelected(true);
            MainWearActivity activity = (MainWearActivity) getActivity();
            switch (view.getId()) {
                case R.id.imageMusic:
                    waitPanelItem = PanelItems.Music;
                    break;
                case R.id.imageWall:
                    waitPanelItem = PanelItems.Wall;
                    break;
                case R.id.imagePlaylist:
                    waitPanelItem = PanelItems.Playlist;
                    break;
                case R.id.imageSaved:
                    waitPanelItem = PanelItems.Saved;
                    break;
            }
            // For GroupsVk and FriendsVk, the payload is the row chosen earlier in onItemClick,
            // read back through the activity's listFragment.getSelectedBytes.
            MenuItems menuItem = activity.menuFragment.getSelectedItem();
            waitMenuItem = menuItem;
            togglePanel();
            loadRequested = true;
            pullAttacher.setRefreshing(true);
            switch (menuItem) {
                case GroupsVk:
                    requestBytes = activity.listFragment.getSelectedBytes();
                    switch (waitPanelItem) {
                        case Music:
                            activity.sendMessageToPeers("/wrAudios_vkgroups", requestBytes);
                            break;
                        case Wall:
                            activity.sendMessageToPeers("/wrAudios_vkgroupswall", requestBytes);
                            break;
                        case Playlist:
                            activity.sendMessageToPeers("/wrList_vkgroupsplaylist", requestBytes);
                            break;
                        case Saved:
                            activity.sendMessageToPeers("/wrAudios_vkgroupssaved", requestBytes);
                            break;
                    }
                    break;
                case FriendsVk:
                    requestBytes = activity.listFragment.getSelectedBytes();
                    switch (waitPanelItem) {
                        case Music:
                            activity.sendMessageToPeers("/wrAudios_vkfriends", requestBytes);
                            break;
                        case Wall:
                            activity.sendMessageToPeers("/wrAudios_vkfriendswall", requestBytes);
                            break;
                        case Playlist:
                            activity.sendMessageToPeers("/wrList_vkfriendplaylist", requestBytes);
                            break;
                        case Saved:
                            activity.sendMessageToPeers("/wrAudios_vkfriendssaved", requestBytes);
                            break;
                    }
                    break;
                case MyMusicVk:
                    requestBytes = null;
                    // MyMusicVk needs no selected row, so requestBytes is cleared and every
                    // request goes out without a payload.
                    switch (waitPanelItem) {
                        case Music:
                            activity.sendMessageToPeers("/wrAudios_vkmymusic", (byte[]) null);
                            break;
                        case Wall:
                            activity.sendMessageToPeers("/wrAudios_vkmywall", (byte[])  null);
                            break;
                        case Playlist:
                            activity.sendMessageToPeers("/wrList_vkmyplaylist", (byte[]) null);
                            break;
                        case Saved:
                            activity.sendMessageToPeers("/wrAudios_vkmysaved", (byte[]) null);
                            break;
                    }
                    break;
                // Any other menu sends nothing, although the wait pair and the refresh indicator
                // were already set above.
                default:
                    return;
            }
        }
    };

    /**
     * Reads currentPanelItem, not waitPanelItem. The panel stays collapsed but visible over track
     * lists and Playlist panel lists, and is hidden over other category lists.
     */
    public void togglePanel() {
        if (audiosMode || currentPanelItem == PanelItems.Playlist) {
            slidingPanel.collapse();
        } else {
            slidingPanel.hide();
        }
    }

    /**
     * Returning true consumes the event, so the list never sees it. The activity's own onTouch
     * gets the first chance at every event.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean b = false;
            MainWearActivity activity = getWearActivity();
            if (!activity.onTouch(view, motionEvent)) {
                // On the main page, events pass to the list unless slidingPanel.isExpanded() holds. In that
                // case, an ACTION_UP is still passed on when slidingPanel.collapse() returns false.
                if (activity.isOnMainPage()) {
                    if (slidingPanel.isExpanded()) {
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP && !slidingPanel.collapse()) {
                            return false;
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Off the main page, every event except ACTION_UP is consumed. An ACTION_UP is
                    // consumed only when goToMainPage returns true; otherwise it reaches the list.
                    if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP || activity.goToMainPage()) {
                        b = true;
                    }
                    return b;
                }
            } else {
                return true;
            }
        }
    };

    /**
     * A tap means different things depending on state. In folder menus, rows before ids.length
     * open a subfolder and later rows are tracks. In other menus it plays a track once loaded is
     * true, starts the shown track list when it is false, and otherwise drills into the tapped
     * category.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        MainWearActivity activity = getWearActivity();
        if (MenuItems.Folders.equals(currentMenuItem)) {
            // Folder row: its title's bytes name the folder to list, and the wait is set for the
            // same menu.
            if (ids.length > i) {
                requestBytes = titles[i].getBytes();
                activity.sendMessageToPeers("/wrList_folders", requestBytes);
                loadMenuItem(currentMenuItem);
            } else if (!loaded) {
                loaded = true;
                playPosition = i - ids.length;
                activity.playbackFragment.setTrackCount(titles.length - ids.length);
                activity.sendMessageToPeers("/wNload", MediaUtils.intToBytes(playPosition));
            } else {
                // Once loaded, tapping the playing track sends "/wplay". Any other track sends
                // "/wload" and is remembered in pendingPosition.
                if (i - ids.length == playPosition) {
                    activity.sendMessage("/wplay");
                } else {
                    pendingPosition = i - ids.length;
                    activity.sendMessageToPeers("/wload", MediaUtils.intToBytes(pendingPosition));
                }
            }
        } else if (MenuItems.FolderDropbox.equals(currentMenuItem)) {
            if (ids.length > i) {
                requestBytes = titles[i].getBytes();
                activity.sendMessageToPeers("/wrList_dropbox_folders", requestBytes);
                loadMenuItem(currentMenuItem);
            } else if (!loaded) {
                loaded = true;
                playPosition = i - ids.length;
                activity.playbackFragment.setTrackCount(titles.length - ids.length);
                activity.sendMessageToPeers("/wNload", MediaUtils.intToBytes(playPosition));
            } else {
                if (i - ids.length == playPosition) {
                    activity.sendMessage("/wplay");
                } else {
                    pendingPosition = i - ids.length;
                    activity.sendMessageToPeers("/wload", MediaUtils.intToBytes(pendingPosition));
                }
            }
        } else if (loaded) {
            if (i == playPosition) {
                activity.sendMessage("/wplay");
            } else {
                pendingPosition = i;
                activity.sendMessageToPeers("/wload", MediaUtils.intToBytes(i));
            }
        } else {
            // A freshly loaded track list: the tap starts playback from it. It also sets loaded,
            // so later playback updates may rebind and scroll these rows.
            if (audiosMode) {
                pendingPosition = i;
                loaded = true;
                playPosition = i;
                activity.playbackFragment.setTrackCount(titles.length);
                activity.sendMessageToPeers("/wNload", MediaUtils.intToBytes(i));
            } else {
                switch (currentMenuItem) {
                    case Artists:
                        requestBytes = titles[i].getBytes();
                        activity.sendMessageToPeers("/wrAudios_artistes", requestBytes);
                        loadMenuItem(currentMenuItem);
                        break;
                    case Albums:
                        requestBytes = titles[i].getBytes();
                        activity.sendMessageToPeers("/wrAudios_albums", requestBytes);
                        loadMenuItem(currentMenuItem);
                        break;
                    case Genres:
                        requestBytes = titles[i].getBytes();
                        activity.sendMessageToPeers("/wrAudios_genre", requestBytes);
                        loadMenuItem(currentMenuItem);
                        break;
                    case Playlists:
                        requestBytes = titles[i].getBytes();
                        activity.sendMessageToPeers("/wrAudios_playlistphone", requestBytes);
                        loadMenuItem(currentMenuItem);
                        break;
                    // Outside the Playlist panel, a tap only records the chosen friend and expands
                    // the panel. A panel button then sends the request, using getSelectedBytes and
                    // this selectedPosition.
                    case FriendsVk:
                        if (PanelItems.Playlist.equals(currentPanelItem)) {
                            playlistBytes = MediaUtils.longToBytes(ids[i]);
                            activity.sendMessageToPeers("/wrAudios_vkfriendplaylist", playlistBytes);
                            loadMenuItem(currentMenuItem);
                        } else {
                            selectedPosition = i;
                            refreshMenu(MenuItems.FriendsVk, true);
                        }
                        break;
                    case GroupsVk:
                        if (PanelItems.Playlist.equals(currentPanelItem)) {
                            playlistBytes = MediaUtils.longToBytes(ids[i]);
                            activity.sendMessageToPeers("/wrAudios_vkgroupsplaylist", playlistBytes);
                            loadMenuItem(currentMenuItem);
                        } else {
                            selectedPosition = i;
                            refreshMenu(MenuItems.GroupsVk, true);
                        }
                        break;
                    // In MyMusicVk the category rows are playlists, so the row's id is sent
                    // instead of its title.
                    case MyMusicVk:
                        playlistBytes = MediaUtils.longToBytes(ids[i]);
                        activity.sendMessageToPeers("/wrAudios_vkmyplaylist", playlistBytes);
                        loadMenuItem(currentMenuItem);
                        break;
                    case PopularVk:
                        requestBytes = titles[i].getBytes();
                        activity.sendMessageToPeers("/wrAudios_vkpopular", requestBytes);
                        loadMenuItem(currentMenuItem);
                        // selectedPosition is also kept here, although the request above already
                        // carries the title.
                        selectedPosition = i;
                        break;
                    case PlaylistDropbox:
                        requestBytes = titles[i].getBytes();
                        activity.sendMessageToPeers("/wrAudios_playlist_dropbox", requestBytes);
                        loadMenuItem(currentMenuItem);
                        break;
                }
            }
        }
    }

    /**
     * Recolors the fast-scroll thumb, refresh bar, status view and panel buttons first. While
     * loaded, it stores the playing index and rebinds, scrolling only when that index differs from
     * pendingPosition, which is then reset. While not loaded, only the colors change and the
     * browsed list stays put.
     */
    public void updateListPosition(int currentPosition, boolean scrolling, int paddingTop) {
        setFastScrollColor(MainWearActivity.secondaryFilter);
        refreshOptions.setProgressBarColor(paddingTop);
        statusView.setBackgroundFilter(MainWearActivity.primaryFilter);
        setImageButtonsFilter(MainWearActivity.secondaryFilter);
        if (loaded) {
            playPosition = currentPosition;
            this.scrolling = scrolling;
            bindAdapter(MainWearActivity.primaryFilter, pendingPosition != currentPosition);
            pendingPosition = -1;
        } else {
            if (adapter != null) {
                adapter.setColorFilter(MainWearActivity.primaryFilter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setImageButtonsFilter(ColorFilter filter) {
        // Buttons are recolored only when slidingPanel.isHidden() is false. refreshMenu applies the
        // primary filter in the other case.
        if (!slidingPanel.isHidden()) {
            musicButton.getBackground().setColorFilter(filter);
            wallButton.getBackground().setColorFilter(filter);
            playlistButton.getBackground().setColorFilter(filter);
            savedButton.getBackground().setColorFilter(filter);
        }
    }

    /**
     * Takes keys before titles, unlike onAudiosLoaded. The panel is updated for the menu selected
     * in menuFragment, without expanding it. Rows are replaced and scrolled to currentPosition
     * only while loaded; otherwise only the colors change.
     */
    public void onItemsLoaded(String[] keys, String[] titles, int currentPosition, boolean scrolling, int paddingTop) {
        setFastScrollColor(MainWearActivity.secondaryFilter);
        refreshOptions.setProgressBarColor(paddingTop);
        setImageButtonsFilter(MainWearActivity.secondaryFilter);

        refreshMenu(getWearActivity().menuFragment.getSelectedItem(), false);
        if (loaded) {
            // Tests the titles parameter, which shadows the field. An empty list leaves statusView
            // as it was.
            if (titles.length > 0) {
                statusView.hide();
            }
            this.keys = keys;
            this.titles = titles;
            this.playPosition = currentPosition;
            this.scrolling = scrolling;
            pullAttacher.setRefreshing(false);
            bindAdapter(MainWearActivity.primaryFilter, true);
        } else {
            if (adapter != null) {
                adapter.setColorFilter(MainWearActivity.primaryFilter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces rows only while loaded, and neither notifies nor rebinds the adapter. The rows
     * change on screen at the next bind or notify.
     */
    public void updateItems(String[] keys, String[] titles) {
        if (loaded) {
            if (titles.length > 0) {
                statusView.hide();
            }
            this.keys = keys;
            this.titles = titles;
        }
    }

    /**
     * An existing AudiosAdapter is reused after clearing its error flag; any other adapter, or
     * none, is replaced by a new AudiosAdapter. When asked to scroll, the reused path offsets
     * folder menus by the subfolder count. Example: 4 subfolders and playPosition 2 give row 6.
     */
    private void bindAdapter(ColorFilter filter, boolean scrollingToPosition) {
        if (adapter != null && adapter instanceof AudiosAdapter) {
            adapter.setError(false);
            adapter.setColorFilter(filter);
            adapter.notifyDataSetChanged();
            if (scrollingToPosition) {
                // в папках перед треками идут подпапки
                final int position = (currentMenuItem == MenuItems.Folders || currentMenuItem == MenuItems.FolderDropbox) && ids != null ? playPosition + ids.length : playPosition;
                scrollToPosition(position);
            }
        } else {
            adapter = new AudiosAdapter(this, this.getActivity());
            adapter.setColorFilter(filter);
            listView.setAdapter(adapter);
            if (scrollingToPosition) {
                // Runs on the UI thread 30 ms later and reads playPosition at that time rather
                // than now.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(playPosition);
                    }
                }, 30);
            }
        }
    }

    /**
     * Должен вызываться в UI потоке
     */
    private void scrollToPosition(final int position) {
        // Jumps when both visible edges are more than 4 rows from the target, and scrolls smoothly
        // otherwise. Example: rows 10 to 15 visible; target 40 jumps, while target 18 is 3 rows
        // from the last visible row and scrolls.
        if (Math.abs(listView.getFirstVisiblePosition() - position) > 4
                && Math.abs(listView.getLastVisiblePosition() - position) > 4) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(position);
                }
            });

        } else {
            listView.smoothScrollToPosition(position);
        }
    }

    /**
     * Sets the shared flag and, while the queue is shown, redraws the rows so they pick it up.
     */
    public void startScrolling() {
        scrolling = true;
        if (adapter != null && loaded) {
            adapter.notifyDataSetChanged();
        }
    }

    public void stopScrolling() {
        scrolling = false;
        if (adapter != null && loaded) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns the indicator off 10 ms later on the UI thread. onRefreshStarted uses it for pulls it
     * declines.
     */
    private void stopRefreshDelayed() {
        pullLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullAttacher.setRefreshing(false);
            }
        }, 10);
    }

    /**
     * A pull is declined when there is no current menu, for a PopularVk category list, for the
     * folder and Dropbox menus listed, or while statusView is shown. Otherwise it repeats the
     * request behind the current rows. The wait pair is left unchanged, so the reply must still
     * match the last request.
     */
    @Override
    public void onRefreshStarted(View view) {
        if (currentMenuItem != null &&
                (!currentMenuItem.equals(MenuItems.PopularVk) || audiosMode) &&
                !currentMenuItem.equals(MenuItems.Folders) &&
                !currentMenuItem.equals(MenuItems.CurrentDropbox) &&
                !currentMenuItem.equals(MenuItems.FolderDropbox) &&
                !currentMenuItem.equals(MenuItems.PlaylistDropbox) &&
                !currentMenuItem.equals(MenuItems.SavedDropbox) &&
                !statusView.isShown()) {
            loadRequested = true;
            MainWearActivity activity = getWearActivity();
            if (currentMenuItem.equals(MenuItems.Current)) {
                activity.sendMessage("/wrAudios_curphone");
            } else if (currentMenuItem.equals(MenuItems.AllMusic)) {
                activity.sendMessage("/wr_alltracks");
            } else if (currentMenuItem.equals(MenuItems.Albums)) {
                // In track mode, requestBytes resends the drill-in request for the album, artist,
                // genre or playlist being shown. In list mode, the whole category list is fetched
                // again.
                if (audiosMode) {
                    activity.sendMessageToPeers("/wrAudios_albums", requestBytes);
                } else {
                    activity.sendMessage("/wrList_albums");
                }
            } else if (currentMenuItem.equals(MenuItems.Artists)) {
                if (audiosMode) {
                    activity.sendMessageToPeers("/wrAudios_artistes", requestBytes);
                } else {
                    activity.sendMessage("/wrList_artistes");
                }
            } else if (currentMenuItem.equals(MenuItems.Genres)) {
                if (audiosMode) {
                    activity.sendMessageToPeers("/wrAudios_genre", requestBytes);
                } else {
                    activity.sendMessage("/wrList_genre");
                }
            } else if (currentMenuItem.equals(MenuItems.Playlists)) {
                if (audiosMode) {
                    activity.sendMessageToPeers("/wrAudios_playlistphone", requestBytes);
                } else {
                    activity.sendMessage("/wrList_playlistphone");
                }
            } else if (currentMenuItem.equals(MenuItems.Folders)) {
                activity.sendMessageToPeers("/wrList_folders", requestBytes);
            } else if (currentMenuItem.equals(MenuItems.CurrentVk)) {
                activity.sendMessage("/wrAudios_vkcurrent");
            } else if (currentMenuItem.equals(MenuItems.MyMusicVk)) {
                // A null panel is logged and falls back to the music request.
                if (currentPanelItem == null) {
                    AppLog.logWearable("something wrong !!! PANEL ITEM = NULL in MyMusicVk request");
                    activity.sendMessage("/wrAudios_vkmymusic");
                } else {
                    switch (currentPanelItem) {
                        case Music:
                            activity.sendMessage("/wrAudios_vkmymusic");
                            break;
                        case Wall:
                            activity.sendMessage("/wrAudios_vkmywall");
                            break;
                        case Playlist:
                            if (audiosMode) {
                                activity.sendMessageToPeers("/wrAudios_vkmyplaylist", playlistBytes);
                            } else {
                                activity.sendMessage("/wrList_vkmyplaylist");
                            }
                            break;
                        case Saved:
                            activity.sendMessage("/wrAudios_vkmysaved");
                            break;
                    }
                }
            } else if (currentMenuItem.equals(MenuItems.FriendsVk)) {
                AppLog.logWearable("onRefreshStarted friendItem mCurPanelItem = " + currentPanelItem +
                        " mAudiosList = " + audiosMode);
                // A friend's playlist list is requested again with the friend's payload. In track
                // mode the panel picks the request, and the Playlist panel resends the chosen
                // playlist's id. A null panel, or list mode, refetches the friends list.
                if (PanelItems.Playlist.equals(currentPanelItem) && !audiosMode) {
                    activity.sendMessageToPeers("/wrList_vkfriendplaylist", requestBytes);
                } else {
                    if (currentPanelItem != null && audiosMode) {
                        switch (currentPanelItem) {
                            case Music:
                                activity.sendMessageToPeers("/wrAudios_vkfriends", requestBytes);
                                break;
                            case Wall:
                                activity.sendMessageToPeers("/wrAudios_vkfriendswall", requestBytes);
                                break;
                            case Playlist:
                                activity.sendMessageToPeers("/wrAudios_vkfriendplaylist", playlistBytes);
                                break;
                            case Saved:
                                activity.sendMessageToPeers("/wrAudios_vkfriendssaved", requestBytes);
                                break;
                        }
                    } else {
                        activity.sendMessage("/wrList_vkfriends");
                    }
                }
            } else if (currentMenuItem.equals(MenuItems.GroupsVk)) {
                // Follows the same choice as FriendsVk, with the group requests.
                if (PanelItems.Playlist.equals(currentPanelItem) && !audiosMode) {
                    activity.sendMessageToPeers("/wrList_vkgroupsplaylist", requestBytes);
                } else {
                    if (currentPanelItem != null && audiosMode) {
                        switch (currentPanelItem) {
                            case Music:
                                activity.sendMessageToPeers("/wrAudios_vkgroups", requestBytes);
                                break;
                            case Wall:
                                activity.sendMessageToPeers("/wrAudios_vkgroupswall", requestBytes);
                                break;
                            case Playlist:
                                activity.sendMessageToPeers("/wrAudios_vkgroupsplaylist", playlistBytes);
                                break;
                            case Saved:
                                activity.sendMessageToPeers("/wrAudios_vkgroupssaved", requestBytes);
                                break;
                        }
                    } else {
                        activity.sendMessage("/wrList_vkgroups");
                    }
                }
            } else if (currentMenuItem.equals(MenuItems.PopularVk)) {
                activity.sendMessageToPeers("/wrAudios_vkpopular", requestBytes);
            } else if (currentMenuItem.equals(MenuItems.SearchVk)) {
                activity.sendMessageToPeers("/wrAudios_vksearch", requestBytes);
            } else if (currentMenuItem.equals(MenuItems.SavedVk)) {
                activity.sendMessage("/wrAudios_vksaved");
            } else if (currentMenuItem.equals(MenuItems.RecommendedVk)) {
                activity.sendMessage("/wrAudios_vkrecomended");
            }
        } else {
            stopRefreshDelayed();
        }
    }

    /**
     * Every request path goes through here or sets the same fields. A null panelItem lets a result
     * for any panel through.
     */
    public void setWaitMenu(MenuItems menuItem, PanelItems panelItem) {
        loadRequested = true;
        pullAttacher.setRefreshing(true);
        waitMenuItem = menuItem;
        waitPanelItem = panelItem;
    }

    /**
     * Clears waitPanelItem, so the result is accepted for whatever panel it names.
     */
    public void loadMenuItem(MenuItems menuItem) {
        setWaitMenu(menuItem, null);
    }

    /**
     * A null menuItem falls back to currentMenuItem, and does nothing if that is null too. The
     * panel shows only for MyMusicVk, FriendsVk and GroupsVk, and only when tracks are shown, a
     * Playlist result is awaited, or showPanel forces it. Example: the FriendsVk list in list mode
     * awaiting Music, with showPanel false, hides the panel.
     */
    public void refreshMenu(MenuItems menuItem, boolean showPanel) {
        if (menuItem == null) {
            menuItem = currentMenuItem;
            if (menuItem == null) {
                return;
            }
        }
        boolean showPanelItem = menuItem.equals(MenuItems.MyMusicVk) || menuItem.equals(MenuItems.FriendsVk) || menuItem.equals(MenuItems.GroupsVk);
        boolean panelAvailable = audiosMode || waitPanelItem == PanelItems.Playlist;
        if (showPanelItem && (panelAvailable || showPanel)) {
            // setImageButtonsFilter skips the buttons while the panel is hidden, so they get the
            // primary filter here before it appears.
            if (slidingPanel.isHidden()) {
                musicButton.getBackground().setColorFilter(MainWearActivity.primaryFilter);
                wallButton.getBackground().setColorFilter(MainWearActivity.primaryFilter);
                playlistButton.getBackground().setColorFilter(MainWearActivity.primaryFilter);
                savedButton.getBackground().setColorFilter(MainWearActivity.primaryFilter);
            }
            if (showPanel) {
                slidingPanel.expand();
                clearSelection();
            } else {
                slidingPanel.collapse();
            }
        } else {
            slidingPanel.hide();
        }
    }

    /**
     * Accepted only for the awaited menu, and for the awaited panel unless that is null. It clears
     * loaded so playback updates leave these rows alone until a track is tapped, switches to track
     * mode, and drops ids. It then binds without scrolling.
     */
    public void onAudiosLoaded(String[] titles, String[] keys, MenuItems menuItem, PanelItems panelItem) {
        boolean correctPanelItem = waitPanelItem == null || waitPanelItem.equals(panelItem);
        if (menuItem.equals(waitMenuItem) && correctPanelItem) {
            loaded = false;
            audiosMode = true;
            AppLog.logWearable("onLoadedAudios panelItem = " + panelItem + " menuItem " + menuItem);
            currentPanelItem = panelItem;
            currentMenuItem = menuItem;
            refreshMenu(menuItem, false);
            pullAttacher.setRefreshing(false);
            if (titles.length > 0) {
                statusView.hide();
            }
            this.titles = titles;
            this.keys = keys;
            this.ids = null;
            // позиция, которой нет в списке
            playPosition = Integer.MAX_VALUE - 666;
            bindAdapter(MainWearActivity.primaryFilter, false);
        } else {
            AppLog.logWearable("onLoadedAudios MISSED because of mWaitMenuItem = " + menuItem +
                    " mWaitPanelItem = " + waitPanelItem + " panelItem = " + panelItem);
        }
    }

    /**
     * Uses the same acceptance rule as onAudiosLoaded. Null titles still switch menu, panel and
     * mode but leave the rows and adapter untouched. An empty list sets the "nothing found" texts
     * without showing statusView.
     */
    public void onListLoaded(String[] titles, String[] keys, long[] ids, MenuItems menuItem, PanelItems panelItem) {
        boolean correctMenu = menuItem.equals(waitMenuItem);
        boolean correctPanelItem = waitPanelItem == null || waitPanelItem.equals(panelItem);
        AppLog.logWearable("onLoadedListCalled menuItem = " + menuItem + " panelItem " + panelItem);
        if (correctMenu && correctPanelItem) {
            loaded = false;
            audiosMode = false;
            currentMenuItem = menuItem;
            currentPanelItem = panelItem;
            pullAttacher.setRefreshing(false);
            refreshMenu(waitMenuItem, false);
            if (titles != null) {
                this.titles = titles;
                this.keys = keys;
                this.ids = ids;
                if (titles.length > 0) {
                    statusView.hide();
                } else {
                    statusView.setWarningText(getString(R.string.nothing_found));
                    statusView.setNothingFoundText(getString(R.string.nothing_found_pull));
                }
                // These track-style menus keep whatever adapter is already set and only scroll to
                // the top.
                switch (menuItem) {
                    case AllMusic:
                    case Current:
                    case CurrentVk:
                    case SearchVk:
                    case SavedVk:
                    case RecommendedVk:
                    case CurrentDropbox:
                    case SavedDropbox:
                        break;
                    case FolderDropbox:
                    case Folders:
                        playPosition = Integer.MAX_VALUE - 666;
                        // A reused adapter of the right class is notified and the list returns to
                        // the top. Replaced adapters in the Albums, Artists, Genres and PopularVk
                        // cases return early and skip that scroll.
                        if (adapter != null && adapter instanceof FoldersAdapter) {
                            adapter.setError(false);
                            adapter.setColorFilter(MainWearActivity.primaryFilter);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter = new FoldersAdapter(this, this.getActivity());
                            adapter.setColorFilter(MainWearActivity.primaryFilter);
                            listView.setAdapter(adapter);
                        }
                        break;
                    case Albums:
                        if (adapter != null && adapter instanceof AlbumsAdapter) {
                            ((AlbumsAdapter) adapter).setIcon(R.drawable.icon_albums);
                            adapter.setError(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter = new AlbumsAdapter(this, this.getActivity(), R.drawable.icon_albums);
                            listView.setAdapter(adapter);
                            return;
                        }
                        break;
                    case Playlists:
                    case MyMusicVk:
                    case PlaylistDropbox:
                        setPlaylistAdapter();
                        break;
                    case Artists:
                        if (adapter != null && adapter instanceof ArtistsAdapter) {
                            ((ArtistsAdapter) adapter).setIcon(R.drawable.icon_artists);
                            adapter.setError(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter = new ArtistsAdapter(this, this.getActivity(), R.drawable.icon_artists);
                            listView.setAdapter(adapter);
                            return;
                        }
                        break;
                    case Genres:
                        // Genres reuses ArtistsAdapter with the genre icon, so switching between
                        // Artists and Genres keeps the same adapter.
                        if (adapter != null && (adapter instanceof ArtistsAdapter)) {
                            ((ArtistsAdapter) adapter).setIcon(R.drawable.icon_genres);
                            adapter.setError(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter = new ArtistsAdapter(this, this.getActivity(), R.drawable.icon_genres);
                            listView.setAdapter(adapter);
                            return;
                        }
                        break;
                    case FriendsVk:
                        // A Playlist panel result lists playlists. Otherwise friends are shown
                        // through AlbumsAdapter with the friends icon.
                        if (PanelItems.Playlist.equals(waitPanelItem)) {
                            setPlaylistAdapter();
                        } else if (adapter != null && adapter instanceof AlbumsAdapter) {
                            ((AlbumsAdapter) adapter).setIcon(R.drawable.icon_vk_friends);
                            adapter.setError(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter = new AlbumsAdapter(this, this.getActivity(), R.drawable.icon_vk_friends);
                            listView.setAdapter(adapter);
                        }
                        break;
                    case GroupsVk:
                        if (PanelItems.Playlist.equals(waitPanelItem)) {
                            setPlaylistAdapter();
                        } else if (adapter != null && adapter instanceof AlbumsAdapter) {
                            ((AlbumsAdapter) adapter).setIcon(R.drawable.icon_vk_groups);
                            adapter.setError(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter = new AlbumsAdapter(this, this.getActivity(), R.drawable.icon_vk_groups);
                            listView.setAdapter(adapter);
                        }
                        break;
                    case PopularVk:
                        if (adapter != null && adapter instanceof PlaylistsAdapter) {
                            ((PlaylistsAdapter) adapter).setIcon(R.drawable.icon_popular);
                            adapter.setError(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter = new PlaylistsAdapter(this, this.getActivity(), R.drawable.icon_popular);
                            listView.setAdapter(adapter);
                            return;
                        }
                        break;
                }
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(0);
                    }
                });
            }
        }
    }

    /**
     * Shared by Playlists, MyMusicVk, PlaylistDropbox and the Playlist panel of FriendsVk and
     * GroupsVk. A PlaylistsAdapter left over from PopularVk is reused after its icon is switched.
     */
    private void setPlaylistAdapter() {
        if (adapter != null && adapter instanceof PlaylistsAdapter) {
            ((PlaylistsAdapter) adapter).setIcon(R.drawable.icon_playlists);
            adapter.setError(false);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new PlaylistsAdapter(this, this.getActivity(), R.drawable.icon_playlists);
            listView.setAdapter(adapter);
        }
    }

    /**
     * An error with a null menuItem always applies. Otherwise it must match the wait pair, as
     * results do. The wait pair becomes current even though no rows arrived, and the adapter is
     * flagged as in error before the status is shown.
     */
    public void onLoadError(String error, MenuItems menuItem, PanelItems panelItem) {
        boolean correctPanelItem = waitPanelItem == null || waitPanelItem.equals(panelItem);
        if (menuItem != null && (!menuItem.equals(waitMenuItem) || !correctPanelItem)) {
            return;
        }
        currentMenuItem = waitMenuItem;
        currentPanelItem = waitPanelItem;
        statusView.setNothingFoundText(error);
        statusView.setWarningText(getString(R.string.error));
        statusView.show();
        if (adapter != null) {
            adapter.setError(true);
            adapter.notifyDataSetChanged();
        }
        pullAttacher.setRefreshing(false);
    }

    /**
     * Shows the indicator only while the queue is on screen.
     */
    public void showRefresh() {
        if (loaded) {
            pullAttacher.setRefreshing(true);
        }
    }

    /**
     * Called before a button is marked selected and when the panel expands, so at most the tapped
     * button stays selected.
     */
    public void clearSelection() {
        playlistButton.setSelected(false);
        musicButton.setSelected(false);
        wallButton.setSelected(false);
        savedButton.setSelected(false);
    }
}
