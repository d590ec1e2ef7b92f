/*
 * Runs a watch-side remote control for a music player on paired devices. It connects a
 * GoogleApiClient to the Wearable API, keeps the IDs of connected peer nodes, and sends each
 * command to every peer as a message. Incoming data items (lists, playlists, track and list
 * changes, initial state) and messages (progress, volume, shuffle, loop, play and pause, account
 * names) are routed to the list, menu and playback fragments. Each progress request starts a
 * 20-second timeout, and a connection error is shown unless a recognised data item arrives first.
 * Calls must follow the lifecycle: onStart connects, onConnected registers listeners and fills
 * peerIds, and onStop unregisters and disconnects unless a connection resolution is in progress.
 */
package ru.landaria.player.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.wearable.view.WatchViewStub;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.landaria.player.R;
import ru.landaria.player.LandariaWearService;
import ru.landaria.player.fragments.ListWearFragment;
import ru.landaria.player.fragments.MenuWearFragment;
import ru.landaria.player.fragments.PlaybackWearFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.MediaUtils;
import ru.landaria.player.utils.ImageCallback;
import ru.landaria.player.utils.MenuItems;
import ru.landaria.player.utils.PanelItems;
import ru.landaria.player.views.CustomViewPager;

/**
 * The activity is its own click, touch, seek bar, connection, data, message and node listener, so
 * this one instance is registered with both the views and the API client.
 */
public class MainWearActivity extends android.support.wearable.activity.WearableActivity implements
        View.OnClickListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener, MessageApi.MessageListener,  NodeApi.NodeListener {
    /**
     * Tint filters for the current cover's dominant colour. applyCoverColors replaces both on
     * every cover load. They are static and volatile, so any class or thread sees the latest pair.
     */
    public static volatile ColorFilter primaryFilter;
    public static volatile ColorFilter secondaryFilter;

    /**
     * Genre display names, indexed from 0 ("Rock") to 20 ("Other").
     */
    public final static String[] GENRES = new String[] {
        "Rock",
        "Pop",
        "Rap & Hip-Hop",
                "Easy Listening",
                "Dance & House",
                "Instrumental",
                "Metal",
                "Alternative",
                "Dubstep",
                "Jazz & Blues",
                "Drum & Bass",
                "Trance",
                "Chanson",
                "Ethnic",
                "Acoustic & Vocal",
                "Reggae",
                "Classical",
                "Indie Pop",
                "Speech",
                "Electropop & Disco",
                "Other"
            };

    /**
     * Several handlers null-check this field before touching list UI, and onDataChanged ignores
     * every event while it is null.
     */
    public ListWearFragment listFragment;
    public MenuWearFragment menuFragment;
    public PlaybackWearFragment playbackFragment;
    public WearPagerAdapter pagerAdapter;
    /**
     * Node IDs of connected peers, stored as a raw Set. It is null before onConnected and again
     * after onStop or an unresolvable connection failure, and sendMessageToPeers sends nothing
     * while it is null.
     */
    Set peerIds;
    /**
     * The volume pane and seek bar stay null until the WatchViewStub inflates its layout, and they
     * are nulled again by initAmbientLayout.
     */
    View volumePane;
    SeekBar volumeSeekBar;
    private GoogleApiClient apiClient;
    /**
     * Stays true while a Play services resolution activity is open. During that time onStart skips
     * connect, onStop skips teardown and onConnectionFailed ignores further failures. It is
     * cleared by onActivityResult and onConnected.
     */
    private boolean resolving;
    /**
     * Bound to the looper of the thread that constructs the activity. It carries only the
     * connection timeout and is emptied in onDestroy.
     */
    private final Handler handler = new Handler();

    /**
     * Returns a constant false, so every isAmbient() check in this class takes its non-ambient
     * branch.
     */
    private boolean isAmbient() {
        return false;
    }

    /**
     * Removing the pending runnable before posting keeps at most one timeout queued. The error
     * therefore fires 20000 ms (20 s) after the latest request, not the first one.
     */
    private void restartTimeout() {
        cancelTimeout();
        handler.postDelayed(errorRunnable, 20000);
    }

    /**
     * Called when onDataChanged handles a recognised path, which counts as proof that the peer
     * answered.
     */
    private void cancelTimeout() {
        handler.removeCallbacks(errorRunnable);
    }

    /**
     * Fires when no recognised data item arrived within 20 s of the last progress request.
     */
    private final Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            showConnectError();
        }
    };

    /**
     * Converts density-independent pixels to rounded device pixels. For example, 52 dp at a
     * density of 1.5 gives 78 px.
     */
    public static int dpToPx(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,  resources.getDisplayMetrics()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // applyLocale runs before any setContentView, so the inflated layout already uses the
        // saved language. The client is only built here; onStart performs the connect.
        super.onCreate(savedInstanceState);
        applyLocale();
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
                .build();
        // Lets WearableActivity keep this activity on screen when the watch enters ambient mode.
        setAmbientEnabled();

        if (isAmbient()) {
            initAmbientLayout();
        } else {
            initMainLayout();
        }

    }

    /**
     * The track title and artist are read from the playback fragment's text views before every
     * main-layout reference is nulled. After that, the null checks elsewhere skip UI that no
     * longer exists, and the ambient screen starts with the same text.
     */
    private void initAmbientLayout() {
        CharSequence title = null;
        CharSequence artist = null;
        if (playbackFragment != null && playbackFragment.artistText != null && playbackFragment.titleText != null) {
            title = playbackFragment.titleText.getText();
            artist = playbackFragment.artistText.getText();
        }
        menuFragment = null;
        slidingPanel = null;
        backgroundImage = null;
        listFragment = null;
        playbackFragment = null;
        volumePane = null;
        volumeSeekBar = null;
        setContentView(R.layout.main_activity_ambient);
        artistView = (TextView) findViewById(R.id.textArtist);
        timeView = (TextView) findViewById(R.id.textTime);
        titleView = (TextView) findViewById(R.id.textTitle);
        updateTrackText(title, artist);
    }

    /**
     * Also refreshes the clock, so the ambient time is current whenever the track text changes.
     */
    private void updateTrackText(CharSequence title, CharSequence artist) {
        titleView.setText(title);
        artistView.setText(artist);
        updateClock();
    }

    /**
     * Hour and minute are zero-padded. In 24-hour mode, 21:07 becomes "21:07". In 12-hour mode it
     * becomes "09:07 PM", because Calendar.HOUR counts 0 to 11 and AM_PM picks the suffix.
     */
    private void updateClock() {
        Calendar time = Calendar.getInstance();
        boolean is24 = DateFormat.is24HourFormat(this);
        int h = time.get(is24 ? Calendar.HOUR_OF_DAY: Calendar.HOUR);
        String s = h < 10? ("0" + h) : String.valueOf(h);
        int m = time.get(Calendar.MINUTE);
        String timeString = s + ":" + (m < 10? ("0" + m) : String.valueOf(m));
        if (!is24) {
            timeString += time.get(Calendar.AM_PM) == Calendar.PM ? " PM" : " AM";
        }
        timeView.setText(timeString);
    }

    /**
     * The volume pane is not ready when this method returns. setupVolumePane runs later, when the
     * stub inflates its rectangular or round layout.
     */
    private void initMainLayout() {
        setContentView(R.layout.main_activity);
        menuFragment = (MenuWearFragment) getFragmentManager().findFragmentByTag("menuFragment");
        initViewPager();
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_volume);
        slidingPanel.setPanelSlideListener(panelListener);
        slidingPanel.setEnableDragViewTouchEvents(true);
        backgroundImage = (ImageView) findViewById(R.id.imageBackground);
        // The outer stub is captured so the callback can resize it to match the inflated pane.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub_volume);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub2) {
                setupVolumePane(stub2, stub);
            }
        });
    }

    /**
     * stub is the inflated view and stubToFill is the outer WatchViewStub. The rectangular layout
     * gets 52 dp. Otherwise the round pane gets 82 dp plus the round side margin on the sliding
     * panel. Both views get the same height, so the stub exactly wraps the pane.
     */
    private void setupVolumePane(View stub, View stubToFill) {
        View b = stub.findViewById(R.id.buttonPlus);
        // The plus and minus buttons are wired only when buttonPlus exists in the inflated layout.
        if (b != null) {
            b.setOnClickListener(this);
            b = stub.findViewById(R.id.buttonMinus);
            b.setOnClickListener(this);
        }
        volumePane = stub.findViewById(R.id.linearPanelRect);
        AppLog.logWearable("isVolumePane rect = " + (volumePane != null));
        if (volumePane != null) {
            int height = dpToPx(getResources(), 52);
            ListWearFragment.setViewHeight(volumePane, height);
            ListWearFragment.setViewHeight(stubToFill, height);
        } else {
            volumePane = stub.findViewById(R.id.linearPanelRound);
            AppLog.logWearable("isVolumePane round = true, " + volumePane);
            slidingPanel.sideMargin = getResources().getDimensionPixelSize(R.dimen.round_item_side_margin);
            int height = dpToPx(getResources(), 82);
            ListWearFragment.setViewHeight(volumePane, height);
            ListWearFragment.setViewHeight(stubToFill, height);
        }
        // This starting alpha holds only until the first slide; after that, panelListener sets it
        // from the slide offset.
        volumePane.setAlpha(0.8F);
        volumeSeekBar = (SeekBar) stub.findViewById(R.id.seekBar);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        // The seek bar range is 0 to LandariaWearService.defaultDelay. The plus and minus buttons
        // move it in steps of 100.
        volumeSeekBar.setMax(LandariaWearService.defaultDelay);
        // Starts at 0 until an init request or a "/volume" message sets the real value.
        volumeSeekBar.setProgress(0);
        volumeSeekBar.setAlpha(0.7F);
    }

    /**
     * Page 1 is the main page that goToMainPage and isOnMainPage refer to. An offscreen limit of 4
     * keeps neighbouring pages alive, and the touch listener lets onTouch collapse open panels.
     */
    private void initViewPager() {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new WearPagerAdapter(this, getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1);
        viewPager.setOffscreenPageLimit(4);
        viewPager.setOnTouchListener(this);
    }

    /**
     * Caches the value in LandariaWearService.volume before sending it to every connected peer.
     */
    private void sendVolume(int volume) {
        LandariaWearService.volume = volume;
        sendMessageToPeers("/wvolume", MediaUtils.intToBytes(volume));
    }

    /**
     * Each tap moves the seek bar by one step and clamps it at the range ends, then sends the
     * result. For example, 50 minus gives max(-50, 0) = 0. At either end the tap does nothing and
     * sends nothing. The programmatic setProgress reports fromUser false, so onProgressChanged
     * does not send the value a second time.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonPlus: {
                int progress = volumeSeekBar.getProgress();
                if (progress < volumeSeekBar.getMax()) {
                    progress = Math.min(progress + 100, volumeSeekBar.getMax());
                    volumeSeekBar.setProgress(progress);
                    sendVolume(progress);
                }
              break;
            }
            case R.id.buttonMinus: {
                int progress = volumeSeekBar.getProgress();
                if (progress > 0) {
                    progress = Math.max(progress - 100, 0);
                    volumeSeekBar.setProgress(progress);
                    sendVolume(progress);
                }
                break;
            }
        }
    }

    /**
     * Fades the volume pane with the slide: offset 0 (collapsed) gives alpha 0, 0.5 gives 0.35,
     * and 1 (expanded) gives 0.7.
     */
    private final SlidingUpPanelLayout.PanelSlideListener panelListener = new SlidingUpPanelLayout.SimplePanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            volumePane.setAlpha(0.7F * slideOffset);
        }

    };

    /**
     * Only user drags are sent. Progress set by code, from the buttons, a "/volume" message or an
     * init request, is not echoed back to the peers.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            sendVolume(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        if (listFragment != null || isAmbient()) {
            // Events are copied into a list before release() is called on the buffer. The loop
            // reads only the copy.
            List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
            dataEvents.release();
            for (DataEvent u: events) {
                Uri targetUri = u.getDataItem().getUri();
                String path = targetUri != null ? targetUri.getPath() : null;
                // Only changed items with a path are handled. Unknown paths leave the
                // timeout running.
                if (path != null && u.getType() == DataEvent.TYPE_CHANGED) {
                    // The data item's payload is unwrapped once here and shared by every case
                    // below.
                    DataMap map = DataMapItem.fromDataItem(u.getDataItem()).getDataMap();
                    AppLog.logWearable("onDataChanged PATH = " + path + ", map = " + map.toString());
                    boolean success;
                    switch (path) {
                        case "/landaria_list":
                            if (!isAmbient()) {
                                applyListData(map);
                            }
                            success = true;
                            break;
                        case "/landaria_audios":
                            if (!isAmbient()) {
                                applyPlaylistData(map);
                            }
                            success = true;
                            break;
                        case "/track_change":
                            applyTrackChange(map);
                            success = true;
                            break;
                        case "/list_change":
                            if (!isAmbient()) {
                                applyListChange(map);
                            }
                            success = true;
                            break;
                        case "/init_request":
                            applyInitRequest(map);
                            success = true;
                            break;
                        default:
                            success = false;
                    }
                    // Any recognised path cancels the timeout, even when the ambient check skipped
                    // the UI update.
                    if (success) {
                        cancelTimeout();
                    }
                }
            }
        }
    }

    /**
     * A panelItem of -1 (or a missing key) means no section and gives null. Otherwise both ints
     * are enum ordinals: panelItem 2, for example, selects PanelItems.values()[2].
     */
    private void applyListData(DataMap map) {
        int index = map.getInt("panelItem", -1);
        listFragment.onListLoaded(map.getStringArray("titles"), map.getStringArray("artistes"),
                map.getLongArray("ids"), MenuItems.values()[map.getInt("item")],
                index == -1 ? null : PanelItems.values()[index]);
    }

    /**
     * A null "titles" array is the error signal, and the message comes from "error". When titles
     * exist, the "artistes" array is passed as the second argument of onAudiosLoaded.
     */
    private void applyPlaylistData(DataMap map) {
        String[] titles = map.getStringArray("titles");
        String[] ids = map.getStringArray("artistes");
        MenuItems currentItem = MenuItems.values()[map.getInt("item")];
        int index = map.getInt("panelItem", -1);
        PanelItems sectionItem = index == -1 ? null : PanelItems.values()[index];
        if (titles == null) {
            listFragment.onLoadError(map.getString("error"), currentItem, sectionItem);
        } else {
            listFragment.onAudiosLoaded(titles, ids, currentItem, sectionItem);
        }
    }

    /**
     * Selects the menu entry, refreshes the list, then sets the playback track count to the number
     * of titles.
     */
    private void applyListChange(DataMap map) {
        menuFragment.selectItem(MenuItems.values()[map.getInt("item")]);
        String[] titles = map.getStringArray("titles");
        listFragment.updateItems(map.getStringArray("artistes"), titles);
        playbackFragment.setTrackCount(titles.length);
    }

    /**
     * The playing state is applied to the progress at once. Everything else waits for the
     * asynchronously loaded cover, because the accent colour, list highlight and menu filter all
     * come from applyCoverColors. This path passes -1 where applyInitRequest passes the track
     * count.
     */
    private void applyTrackChange(final DataMap map) {
        if (isAmbient()) {
            updateTrackText(map.getString("title"), map.getString("artist"));
        } else {
            final boolean playing = map.getBoolean("playing");
            playbackFragment.resumeProgress(playing);
            MediaUtils.loadBitmap(apiClient, map.getAsset("image"), new ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    // Must run first: it replaces primaryFilter and secondaryFilter and returns
                    // the colour that the three calls below use.
                    int color = applyCoverColors(bitmap);
                    playbackFragment.setAccentColor(color);
                    int index = map.getInt("index");
                    playbackFragment.updateTrackInfo(map.getString("title"), map.getString("artist"), -1, index, playing);
                    listFragment.updateListPosition(index, playing, color);
                    menuFragment.applyColorFilter();
                }
            });
        }
    }

    /**
     * A missing bitmap, or one whose width or height is 1 (for example 320x1), counts as no cover.
     * In that case the grey 0xFF7C7C7C, the default MediaUtils filters and the fallback drawable
     * are used. Otherwise the dominant colour drives both filters and the background image.
     */
    private int applyCoverColors(Bitmap image) {
        int mainColor = 0xFF7C7C7C;
        if (image != null && image.getWidth() != 1 && image.getHeight() != 1) {
            mainColor = MediaUtils.getDominantColor(image);
            primaryFilter = MediaUtils.createTintFilter(mainColor);
            secondaryFilter = MediaUtils.colorToMatrixFilter(mainColor);
            backgroundImage.setImageBitmap(image);
        } else {
            primaryFilter = MediaUtils.tintFilter;
            secondaryFilter = MediaUtils.colorMatrixFilter;
            backgroundImage.setImageResource(R.drawable.fallback_cover);
        }
        return mainColor;
    }

    /**
     * Null in the ambient layout. It is set by initMainLayout and used only by applyCoverColors.
     */
    private ImageView backgroundImage;

    /**
     * In ambient mode, only the current track's text is shown, and only when index is inside the
     * artists array. In the main layout, the cover loads first, then the menu, list, playback
     * state, volume and saved language are all filled from the one map.
     */
    private void applyInitRequest(final DataMap map) {
        if (isAmbient()) {
            String[] artists = map.getStringArray("artistes");
            String[] titles = map.getStringArray("titles");
            int index = map.getInt("index");
            if (artists != null && artists.length > index) {
                updateTrackText(titles[index], artists[index]);
            }
        } else {
            MediaUtils.loadBitmap(apiClient, map.getAsset("image"), new ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    int color = applyCoverColors(bitmap);
                    String[] artists = map.getStringArray("artistes");
                    String[] titles = map.getStringArray("titles");
                    int index = map.getInt("index");
                    boolean playing = map.getBoolean("playing");
                    menuFragment.showMenu(
                            map.getString("user_name_vk"),
                            map.getString("user_name_dropbox"),
                            map.getInt("lastSelection"),
                            map.getBoolean("phoneVisible"),
                            map.getBoolean("vkVisible"),
                            map.getBoolean("dropboxVisible"));
                    listFragment.onItemsLoaded(artists, titles, index, playing, color);
                    menuFragment.applyColorFilter();
                    // The track count here is artists.length, and the titles and artists arrays
                    // are indexed with the same index.
                    playbackFragment.updateTrackInfo(titles[index], artists[index], artists.length, index, playing);
                    playbackFragment.setAccentColor(color);
                    // Falls back to 1.0 when the map has no "timeVelocity".
                    playbackFragment.progressStep = map.getFloat("timeVelocity", 1.0F);
                    boolean shuffle = map.getBoolean("shuffle");
                    playbackFragment.setToggleStates(map.getInt("loop") == 1, shuffle);
                    // The volume pane may still be uninflated when the init request arrives.
                    if (volumeSeekBar != null) {
                        volumeSeekBar.setProgress(map.getInt("currentVolume"));
                    }
                    playbackFragment.updateProgress(map.getInt("currentTime"), map.getInt("totalTime"), true);
                    String lang = map.getString("lang");
                    SharedPreferences mSharedPreferences = PreferenceManager.
                            getDefaultSharedPreferences(MainWearActivity.this);
                    // The language is saved only when it differs from the stored value. commit()
                    // writes synchronously, so the applyLocale in the recreated onCreate already
                    // reads it. The activity is recreated only if the current default locale
                    // differs: for example, stored "en", received "ru" and default "en" saves and
                    // recreates.
                    String old = mSharedPreferences.getString("lang", null);
                    if (old == null || !old.equals(lang)) {
                        mSharedPreferences.edit().putString("lang", lang).commit();
                        if (!Locale.getDefault().getLanguage().equals(lang)) {
                            recreate();
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the saved language, or the device language if none is saved. A value containing " - "
     * uses the part after the first separator, so "name - de" gives "de". That locale becomes the
     * JVM default and is pushed into the resource configuration.
     */
    private void applyLocale() {
        SharedPreferences mSharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(this);
        String lang = mSharedPreferences.getString("lang", Locale.getDefault().getLanguage());
        if (lang.contains(" - ")) {
            lang = lang.split(" - ")[1];
        }
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);
    }

    /**
     * Every path is ignored in ambient mode. The menu paths check menuFragment and "/play" and
     * "/pause" check listFragment, but the remaining paths call the playback fragment or seek bar
     * directly.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (!isAmbient()) {
            String path = messageEvent.getPath();
            if (path != null) {
                switch (path) {
                    case "/username_vk":
                        if (menuFragment != null) {
                            byte[] bytes = messageEvent.getData();
                            // new String(bytes) decodes with the platform default charset, which
                            // on Android is UTF-8.
                            menuFragment.setVkTitle(bytes != null ? new String(bytes) : null);
                        }
                        break;
                    case "/username_dropbox":
                        if (menuFragment != null) {
                            byte[] bytes = messageEvent.getData();
                            menuFragment.setDropboxTitle(bytes != null ? new String(bytes) : null);
                        }
                        break;
                    case "/menu_visibility":
                        if (menuFragment != null) {
                            byte[] bytes = messageEvent.getData();
                            if (bytes != null) {
                                // The payload must hold at least three bytes. Each byte is a flag
                                // that means true only when it equals 1.
                                menuFragment.setSectionsVisible(bytes[0] == 1, bytes[1] == 1,
                                        bytes[2] == 1);
                            }
                        }
                        break;
                    case "/progress":
                        playbackFragment.updateProgressFromBytes(messageEvent.getData());
                        break;
                    case "/velocity":
                        playbackFragment.setScaleFromValue(MediaUtils.bytesToInt(messageEvent.getData()));
                        break;
                    case "/volume":
                        // Progress set by code reports fromUser false, so this peer value is not
                        // sent back.
                        volumeSeekBar.setProgress(MediaUtils.bytesToInt(messageEvent.getData()));
                        break;
                    case "/shuffle":
                        playbackFragment.setShuffleState(messageEvent.getData());
                        break;
                    case "/loop":
                        playbackFragment.setLoopState(messageEvent.getData());
                        break;
                    case "/play":
                        if (listFragment != null) {
                            playbackFragment.startPlayback(MediaUtils.bytesToInt(messageEvent.getData()));
                            listFragment.startScrolling();
                        }
                        break;
                    case "/pause":
                        if (listFragment != null) {
                            playbackFragment.stopPlayback();
                            listFragment.stopScrolling();
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onEnterAmbient(Bundle bundle) {
        super.onEnterAmbient(bundle);
        AppLog.logWearable("onEnterAmbient = " + bundle);
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        AppLog.logWearable("onExitAmbient");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this latest intent rather than the one that started the
        // activity.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code passed to startResolutionForResult in onConnectionFailed. The
        // client reconnects only after a successful resolution and only if it is not already
        // connecting or connected.
        if (requestCode == 1000) {
            resolving = false;
            if (resultCode == RESULT_OK && !apiClient.isConnecting() && !apiClient.isConnected()) {
                apiClient.connect();
            }
        }
    }

    @Override
    protected void onStart() {
        // While a resolution activity is open, its result triggers the reconnect, not onStart.
        super.onStart();
        if (!resolving) {
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Listeners are removed first. The unrequest message is sent while peerIds still holds the
        // nodes, because once peerIds is null sendMessageToPeers sends nothing. Then the client
        // disconnects.
        if (!resolving) {
            Wearable.NodeApi.removeListener(apiClient, this);
            Wearable.MessageApi.removeListener(apiClient, this);
            Wearable.DataApi.removeListener(apiClient, this);
            sendMessage("/" + "wunrequest_progress");
            peerIds = null;
            apiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        AppLog.logWearable("onConnectedWear !11");
        // Listeners are registered before peerIds exists. A concurrent set lets node callbacks add
        // and remove IDs while sendMessageToPeers iterates it.
        resolving = false;
        Wearable.DataApi.addListener(apiClient, this);
        Wearable.MessageApi.addListener(apiClient, this);
        Wearable.NodeApi.addListener(apiClient, this);
        peerIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult nodesResult) {
                // onStop may null peerIds before this asynchronous result arrives. The check drops
                // such a late result.
                if (peerIds != null) {
                    for (Node node : (List<Node>) nodesResult.getNodes()) {
                        peerIds.add(node.getId());
                    }
                    onPeersUpdated();
                }
            }
        });
    }

    /**
     * Every progress request restarts the 20 s timeout that shows the connection error.
     */
    private void requestProgress() {
        sendMessage("/" + "wprogressEEE");
        restartTimeout();
    }

    /**
     * Requires a non-null peerIds. With at least one peer it requests progress and enables paging
     * and refresh; with none it shows the connection error straight away.
     */
    final void onPeersUpdated() {
        if (peerIds.size() > 0) {
            requestProgress();
            if (!isAmbient()) {
                viewPager.setPagingEnabled(true);
                listFragment.showRefresh();
            }
        } else if (!isAmbient()) {
            showConnectError();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppLog.logWearable("onConnectionSuspended cause = " + i);
    }

    /**
     * A resolvable failure sets resolving and opens the resolution with request code 1000. If that
     * intent cannot be sent, connect is tried again. An unresolvable failure unregisters every
     * listener, clears peerIds and shows the services error.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!resolving) {
            if (connectionResult.hasResolution()) {
                try {
                    resolving = true;
                    connectionResult.startResolutionForResult(this, 1000);
                } catch (IntentSender.SendIntentException e) {
                    apiClient.connect();
                }
            } else {
                Wearable.DataApi.removeListener(apiClient, this);
                Wearable.MessageApi.removeListener(apiClient, this);
                Wearable.NodeApi.removeListener(apiClient, this);
                peerIds = null;
                if (!isAmbient()) {
                    showError(getString(R.string.cannot_connect_services));
                    resolving = false;
                }
            }
        }
    }

    final void showConnectError() {
        showError(getString(R.string.error_connect_handled));
    }

    /**
     * Does nothing without a list fragment. Otherwise the list shows the message with no menu or
     * section item and the pager scrolls to the main page.
     */
    private void showError(String message) {
        if (listFragment != null) {
            listFragment.onLoadError(message, null, null);
            scrollToPage(1);
        }
    }

    public void sendMenuMessage(String path, MenuItems item) {
        sendMenuMessageWithData(path, item, null);
    }

    public void sendMenuMessageWithData(String path, MenuItems item, byte[] data) {
        sendPanelMessage(path, item, null, data);
    }

    /**
     * Sends to every peer, brings the pager to the main page, then puts the list into its waiting
     * state for the given menu and section items.
     */
    public void sendPanelMessage(String path, MenuItems item, PanelItems sectionItem, byte[] data) {
        sendMessageToPeers(path, data);
        goToMainPage();
        listFragment.setWaitMenu(item, sectionItem);
    }

    @Override
    protected void onDestroy() {
        // Removing every pending callback stops errorRunnable from firing after the activity is
        // destroyed.
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Set when a touch collapses a panel or when switchPage changes the page. onTouch swallows
     * touches for 800 ms after it.
     */
    private long lastTouchTime;

    /**
     * Only ACTION_DOWN is handled: if either panel is open, it is closed and the touch is
     * consumed. For example, a collapse at t = 1000 ms swallows every touch until t = 1800 ms.
     * Other actions and touches with both panels closed pass to the pager.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        long touchTime = System.currentTimeMillis();
        // Touches right after a panel toggle or page switch are swallowed
        if (touchTime < lastTouchTime + 800) {
            return true;
        }
        boolean consume = false;
        boolean playbackPanelExpanded = slidingPanel.isExpanded();
        boolean listPanelExpanded = listFragment.slidingPanel.isExpanded();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (playbackPanelExpanded || listPanelExpanded) {
                    consume = true;
                }
                if (playbackPanelExpanded) {
                    slidingPanel.collapse();
                    lastTouchTime = System.currentTimeMillis();
                }
                if (listPanelExpanded) {
                    listFragment.togglePanel();
                    lastTouchTime = System.currentTimeMillis();
                }
                break;
        }
        return consume;
    }

    public boolean isOnMainPage() {
        return viewPager.getCurrentItem() == 1;
    }

    public boolean goToMainPage() {
        return switchPage(1);
    }

    /**
     * Returns false and leaves lastTouchTime unchanged when the pager is already on the requested
     * page.
     */
    private boolean switchPage(int page) {
        if (viewPager.getCurrentItem() == page) {
            return false;
        } else {
            scrollToPage(page);
            lastTouchTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * The scroll duration factor is set to 3 only for this animated move and goes back to 1
     * afterwards, so swipes keep their normal speed.
     */
    private void scrollToPage(int page) {
        viewPager.setScrollDurationFactor(3);
        viewPager.setCurrentItem(page, true);
        viewPager.setScrollDurationFactor(1);
    }

    public void showMenu(MenuItems currentItem) {
        goToMainPage();
        listFragment.refreshMenu(currentItem, true);
    }

    private CustomViewPager viewPager;
    private SlidingUpPanelLayout slidingPanel;

    /**
     * Only the change from zero peers to one enables paging, shows refresh and requests progress;
     * later peers are only added. A duplicate ID leaves the set unchanged, and because the set was
     * not empty it triggers nothing.
     */
    @Override
    public void onPeerConnected(Node peer) {
        if (peerIds != null) {
            boolean firstDevice = peerIds.size() == 0;
            peerIds.add(peer.getId());
            if (firstDevice) {
                if (!isAmbient()) {
                    viewPager.setPagingEnabled(true);
                    listFragment.showRefresh();
                }
                requestProgress();
            }
        }
    }

    /**
     * The connection error appears only when the last known peer leaves. Unknown IDs are simply
     * ignored by the removal.
     */
    @Override
    public void onPeerDisconnected(Node n) {
        if (peerIds != null) {
            peerIds.remove(n.getId());
            if (peerIds.size() == 0) {
                if (!isAmbient()) {
                    showConnectError();
                }
            }
        }
    }

    private TextView artistView;
    private TextView titleView;
    private TextView timeView;

    public void sendMessage(String path) {
        sendMessageToPeers(path, (byte[]) null);
    }

    /**
     * Sends one message per node in peerIds and ignores the pending results. It sends nothing
     * before onConnected and after onStop, and data may be null, as sendMessage passes.
     */
    public void sendMessageToPeers(String path, byte[] data) {
        if (peerIds != null) {
            for (Object o: peerIds) {
                Wearable.MessageApi.sendMessage(apiClient, (String)o, path, data);
            }
        }
    }

}
