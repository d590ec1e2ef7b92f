/*
 * Runs the now-playing screen. It keeps a main pager of track pages, an optional second pager of
 * control pages, up to three seek bars, the shuffle and loop buttons and a colour scheme taken
 * from the current cover, all in step with the static state of PlayingService: playlist,
 * currentIndex, isPlaying, currentLoop and bassPlayer. User actions go back through MainActivity,
 * service intents or the track popup controller, and the service state is read again when the
 * fragment starts or the app calls refresh methods. Colours reach the views through applyColors,
 * which onTrackInfo and onTrackSelected feed from a per-position CoverArt cache. A background
 * ticker thread posts message 2957 to the fragment's handler while position updates run. Delayed
 * work (ambient hiding, debounced page switches, showcases) also goes through that handler, so
 * onDestroyView clears it all at once.
 */
package ru.landaria.player.Fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.PagerAdapter;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Activities.ShowCaseDialog;
import ru.landaria.player.App;
import ru.landaria.player.ColorFilterListener;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.AppSettings.CoverArt;
import ru.landaria.player.Datas.enums.Loop;
import ru.landaria.player.Dialogs.LoopDialog;
import ru.landaria.player.Dialogs.LyricsDialog;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.VolumeBarController;
import ru.landaria.player.Helpers.popup.ActivityResultListener;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.Helpers.popup.ContextMenuItem;
import ru.landaria.player.Helpers.popup.ContextMenuListener;
import ru.landaria.player.Helpers.popup.TrackPopupController;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Views.SeekableView;
import ru.landaria.player.Views.SeekableViewCallbacks;
import ru.landaria.player.Views.ViewPager;
import ru.landaria.player.utils.BitmapBlur;
import ru.landaria.player.utils.ColorUtils;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ResourceUtils;

public class PlaybackFragment extends BaseFragment
        implements View.OnClickListener {
    public static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    /**
     * Holds CoverArt by playlist position, filled by onTrackInfo and onTrackSelected. It is
     * emptied by onPlaybackChanged, because positions from the old queue no longer match, and by
     * onDestroy.
     */
    public final SparseArrayCompat itemCache = new SparseArrayCompat();
    ViewPager viewPager;
    public PlaybackPagerAdapter pagerAdapter;
    public TextView bitrateView;
    public View arrowView;
    /**
     * Set true at slide offset 0 and false at offset 1.0 in onSlideOffset. scheduleHide,
     * scrollToTrack and startPositionUpdates all branch on it, so it must follow the panel
     * exactly.
     */
    public boolean collapsed;
    /**
     * Filled in onViewCreated only when the theme shows image backgrounds. setCover reads it only
     * under the same flag.
     */
    public int fallbackBackgrounds[];
    /**
     * A radius of 0 turns blurring off in setCover.
     */
    public int blurRadius;
    /**
     * When true, the next full slide to offset 0 shows the playback tour through
     * showPlaybackShowCase, ahead of the plain showcase.
     */
    public boolean showCasePending;
    public int pageIndex = 0;
    /**
     * Made in onCreate and bound to this fragment. It gets the ticker's 2957 messages and every
     * delayed runnable posted here.
     */
    Handler handler;
    /**
     * Fixed-size padding from the theme. When it is non-zero, creating the main adapter waits for
     * the first layout.
     */
    int calcPadding;
    ImageView backgroundImage;
    TextView elapsedView;
    private ViewPager controlPager;
    View controlsRoot;
    SeekableView seekTime;
    SeekableView cSeekTime;
    SeekableView extraSeekTime;
    boolean showShowcase;
    /**
     * Either flag stops updateSeekBars from moving the thumb and the elapsed text while the user
     * holds a bar. The buffered (secondary) progress still updates.
     */
    boolean userSeeking = false;
    volatile boolean dragging = false;
    Runnable pendingRunnable;
    private TextView artistView;
    private TextView titleView;
    private TextView countView;
    private TextView sampleRateView;
    private TextView durationView;
    private View playView;
    private ImageView shuffleButton;
    private ImageView loopButton;
    private View downloadedButton;
    private ImageView cAlbumImage;
    private TextView cArtistView;
    private TextView cTitleView;
    private View cPlayButton;
    private View playButton;
    private int fallbackCoverSmall;
    /**
     * False means the next applyColors recolours everything, even when the colour is unchanged.
     */
    private boolean colorApplied;
    private ImageView controlsBackground;
    private View viewNext;
    private View viewPrevious;
    private ImageView playbackBackground;
    private TrackPopupController dialogController;
    private View contextButton;
    private PageChangeForwarder pageChangeListener;
    private PagerAdapter controlPagerAdapter;
    /**
     * The ticker thread. It is null or interrupted when no position updates run, and
     * stopPositionUpdates drops the reference so the next start makes a new thread.
     */
    private Thread positionThread;
    /**
     * Views listed by theme attributes. Each list is null when the theme gives no array, and
     * scheduleHide does nothing without ambientViewsOff.
     */
    private List hiddenViewsOnExpand;
    private List ambientViewsOn;
    private List ambientViewsOff;
    private VolumeBarController volumeController;
    /**
     * True while the ambient state is shown: the "on" views are visible and the "off" views faded
     * out.
     */
    private boolean ambientHidden;
    /**
     * Raised in onActivityCreated and cleared by the first onStart.
     */
    private boolean pendingRestore;
    /**
     * Raised before page moves the code starts itself. The control adapter's startUpdate uses and
     * clears it.
     */
    boolean pageChangePending;
    /**
     * Theme flags read in onViewCreated. Each one decides whether one group of views takes the
     * cover colour in applyColors.
     */
    private boolean controlTitleColored;
    private boolean artistColored;
    private boolean imageBackgroundShow;
    private boolean seekColored;
    private boolean controlBackgroundColored;
    private boolean shuffleLoopColored;
    private boolean seekVolumeColored;
    /**
     * True from the moment scheduleSwitch posts a switch. While it is set, scrollToTrack ignores
     * requests from outside.
     */
    boolean pendingSwitch;
    /**
     * Fires the click action on ACTION_DOWN, so next and previous react on press and not on
     * release. Up and cancel are consumed, so no second click follows, and other actions return
     * false.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onClick(v);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return true;
                default:
                    return false;
            }
        }
    };
    /**
     * Shared by all three seek bars. The dragging flag holds off ticker updates from the moment a
     * drag starts until the seek is sent.
     */
    private final SeekableViewCallbacks seekableCallbacks = new SeekableViewCallbacks() {

        @Override
        public void onProgressChanged(SeekableView view, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekableView view) {
            dragging = true;
        }

        @Override
        public void onStopTrackingTouch(SeekableView view) {
            // The bar's 0..2000 scale back to the track's time.
            PlayingService.seekTo((int) ((long) view.getProgress() * PlayingService.bassPlayer.getDuration() / 2000));
            // Example: progress 1000 on a track whose duration is 240000 seeks to 1000 * 240000 /
            // 2000 = 120000. The long cast keeps the product from overflowing int on long tracks.
            dragging = false;
        }
    };

    public static boolean isCompact() {
        return !MainActivity.compactMode;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        initViews2(view, savedInstanceState);
    }

    /**
     * Only playButton is null-checked. cPlayButton is found next to it in initViews2 and is taken
     * to exist whenever playButton does.
     */
    protected void setPlayButtons(boolean isPlaying) {
        if (playButton != null) {
            playButton.setSelected(isPlaying);
            cPlayButton.setSelected(isPlaying);
            // A change of play state can start or cancel ambient hiding, so the hide timer is
            // checked again here.
            scheduleHide(false);
        }
    }

    /**
     * Moves to the service's current index, with the adapters notified first, through switchPage.
     */
    public void refreshPage() {
        if (viewPager != null)
            switchPage(PlayingService.currentIndex);
    }

    void setDownloadedState(boolean visible, boolean isDownloaded) {
        // INVISIBLE keeps the button's space in the layout, so hiding it for a track that cannot
        // be cached does not shift other views.
        downloadedButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        downloadedButton.setSelected(isDownloaded);
        downloadedButton.setActivated(isDownloaded);
    }

    /**
     * VK tracks show whether that one track is in the database cache. Dropbox tracks show whether
     * the folder of their path is cached. Any other Audio type hides the button.
     */
    void updateCacheIcon(Audio audio) {
        if (audio instanceof AudioVk) {
            PlayerDatabase db = PlayerDatabase.getInstance();
            setDownloadedState(true, db.isCached(audio));
        } else if (audio instanceof AudioDropBox) {
            AudioDropBox audioDropbox = (AudioDropBox) audio;
            PlayerDatabase db = PlayerDatabase.getInstance();
            setDownloadedState(true, db.isDropboxFolderCached(audioDropbox.getDropboxPath()));
        } else {
            setDownloadedState(false, false);
        }
    }

    /**
     * The adapters are notified before the move so that the page count already matches the current
     * playlist. With an empty playlist there is no page to select, and only the text is cleared.
     */
    private void switchPage(int newSwitchPos) {
        if (pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();
        if (controlPagerAdapter != null)
            controlPagerAdapter.notifyDataSetChanged();
        if (PlayingService.playlist.size() == 0) {
            updateTrackInfo();
        } else {
            // The old index is read before the move, because the move changes what getCurrentItem
            // returns.
            int oldIndex = viewPager.getCurrentItem();
            // Если предыдущий индекс был таким же, то ломаем его для того, чтобы
            // сработал обработчик страницы
            viewPager.setCurrentItemInternal(newSwitchPos, false, false, false);
            if (oldIndex == newSwitchPos)
                pageChangeListener.onPageFocusChanged(newSwitchPos, false);
            // The control pager, when the theme has one, jumps without animation to the same
            // index.
            if (controlPager != null)
                controlPager.setCurrentItemInternal(newSwitchPos, false, false, false);

        }
    }

    /**
     * The icon is tinted only when the theme colours shuffle and loop, using the filter last set
     * by applyColors.
     */
    private void updateShuffle(boolean shuffleEnabled) {
        setSelectedIcon(shuffleButton, shuffleEnabled, shuffleLoopColored, AbsMainActivity.currentColorFilter);
    }

    private void updateLoop(Loop loop) {
        setLoopIcon(loopButton, loop, shuffleLoopColored, AbsMainActivity.currentColorFilter);
    }

    /**
     * Clears the cover cache, hides the activity's playing indicator and then either reloads the
     * pages or, for an empty queue, colours from position 0.
     */
    public void onPlaybackChanged() {
        itemCache.clear();
        MainActivity.setPlayingVisible(false, getMainActivity());
        if (PlayingService.playlist.size() > 0) {
            if (pagerAdapter != null)
                pagerAdapter.updatePageCount(true);
        } else
            updateCover(0);
    }

    /**
     * Makes the next applyColors recolour everything, even if the new page has the same colour.
     */
    public void markPageChanged() {
        pageChangePending = true;
        colorApplied = false;
    }

    public void refreshLoopButton() {
        if (loopButton != null)
            updateLoop(PlayingService.currentLoop);
    }

    /**
     * Maps each Loop value to a theme icon attribute. Loop.No and any value not listed get
     * playback_loop_1. When tinting is on, Loop.No clears the filter and every other mode takes
     * it. For example, Loop.Track gets playback_loop_3 and the colour filter.
     */
    public static void setLoopIcon(ImageView button, Loop loop, boolean applyFilter, ColorFilter colorFilter) {
        int iconAttr;
        switch (loop) {
            case List:
                iconAttr = R.attr.playback_loop_2;
                break;
            case Track:
                iconAttr = R.attr.playback_loop_3;
                break;
            case NextStop:
                iconAttr = R.attr.playback_loop_4;
                break;
            case Next:
                iconAttr = R.attr.playback_loop_5;
                break;
            default:
                iconAttr = R.attr.playback_loop_1;
                break;
        }
        if (applyFilter)
            button.setColorFilter(loop == Loop.No ? null : colorFilter);
        button.setImageResource(ResourceUtils.resolveAttrResId(iconAttr, button.getContext()));
    }

    /**
     * The filter is set only when selected and cleared otherwise, so an inactive button never
     * keeps an old tint.
     */
    public static void setSelectedIcon(ImageView button, boolean selected, boolean applyFilter, ColorFilter colorFilter) {
        button.setSelected(selected);
        if (applyFilter)
            button.setColorFilter(selected ? colorFilter : null);
    }

    public void refreshShuffle() {
        if (viewPager != null)
            updateShuffle(PlayingService.shuffleEnabled);
    }

    /**
     * Reads viewPager directly, so it may be called only after initViews2 has set the pager.
     */
    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    /**
     * Gives the fragment an empty argument bundle.
     */
    public static PlaybackFragment newInstance() {
        PlaybackFragment fragment = new PlaybackFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing while a debounced switch is waiting or before the pager exists. The control
     * pager and play buttons are synced even when the main pager already shows the position.
     */
    public void scrollToTrack(int position) {
        if (!pendingSwitch && viewPager != null) {
            if (position != viewPager.getCurrentItem()) {
                // Близкие страницы в свёрнутом режиме прокручиваются плавно и медленно
                if (Math.abs(viewPager.getCurrentItem() - position) <= 2 && collapsed) {
                    // The factor is put back to 1.0 right after the call, so only this one scroll
                    // is slowed. Jumps of more than two pages, or any jump while the panel is
                    // closed, happen without animation and set pageChangePending.
                    viewPager.setScrollDurationFactor(5.4);
                    viewPager.setCurrentItemInternal(position, true, false, false);
                    viewPager.setScrollDurationFactor(1.0);
                } else {
                    viewPager.setCurrentItemInternal(position, false, false, false);
                    pageChangePending = true;
                }
            }
            if (controlPager != null)
                controlPager.setCurrentItemInternal(position, false, false, false);
            setPlayButtons(PlayingService.isPlaying);
        }
    }

    /**
     * The queue showcase runs only after the "wasClicked" preference has been set to true, and
     * only while "showcase_queue_show-2" is still true (its default).
     */
    private void loadShowcasePrefs() {
        showShowcase = App.getPreferences().getBoolean("wasClicked", false) &&
                App.getPreferences().getBoolean("showcase_queue_show-2", true);
    }

    /**
     * Both showcases wait 250 ms. A pending playback tour wins over the plain showcase, and only
     * one of the two is posted per call.
     */
    private void scheduleShowCase() {
        if (showCasePending)
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            showPlaybackShowCase();
                        }
                    }, 250);
        else if (showShowcase)
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            getMainActivity().showShowCase(ShowCaseDialog.ShowCaseMode.Playback);
                        }
                    }, 250);
    }

    /**
     * Marks the downloaded button visible and selected so that the tour has something to point at.
     * It then clears the pending flag, so later slides do not repeat the tour.
     */
    final void showPlaybackShowCase() {
        updateTrackInfo();
        setDownloadedState(true, true);
        showCasePending = false;
        getMainActivity().showShowCase(ShowCaseDialog.ShowCaseMode.Playback);
    }

    /**
     * The position is wrapped to the array length by AbsMainActivity.wrapIndex, so any track index
     * picks one of the theme's fallback backgrounds.
     */
    private int getFallbackBackground(Integer currentItem) {
        return fallbackBackgrounds[AbsMainActivity.wrapIndex(currentItem, fallbackBackgrounds.length)];
    }

    /**
     * Builds the colour data from the activity for a position and applies it. This is the path for
     * tracks without fetched cover data and for an empty queue.
     */
    private void updateCover(int position) {
        CoverArt coverArt = AbsMainActivity.createColorInfo(position);
        ColorFilter secondaryColorFilter = AbsMainActivity.getSecondaryColorFilter(position);
        applyColors(coverArt, secondaryColorFilter, position);
    }

    /**
     * A null bitmap falls back to the small fallback cover and, if enabled, a fallback background
     * chosen by position. A real bitmap is shown as is in the small image, and blurred first for
     * the backgrounds when blurRadius is non-zero.
     */
    private void setCover(Bitmap bitmap, int currentItem) {
        try {
            if (bitmap == null) {
                cAlbumImage.setImageResource(fallbackCoverSmall);
                if (imageBackgroundShow) {
                    int backgroundResId = getFallbackBackground(currentItem);
                    getMainActivity().setBackgroundResource(backgroundResId);
                    if (playbackBackground != null)
                        playbackBackground.setImageResource(backgroundResId);
                }
            } else {
                cAlbumImage.setImageBitmap(bitmap);
                if (imageBackgroundShow) {
                    if (blurRadius != 0)
                        bitmap = BitmapBlur.blur(bitmap, blurRadius);
                    getMainActivity().setBackgroundBitmap(bitmap);
                    if (playbackBackground != null)
                        playbackBackground.setImageBitmap(bitmap);
                }
            }
        } catch (java.lang.OutOfMemoryError e) {
            AppLog.logError(e);
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * The cover images are always updated. The rest of the recolouring is guarded by colorApplied
     * and by comparing with AbsMainActivity.currentColor.
     */
    void applyColors(CoverArt coverArt, ColorFilter colorFilter, int position) {
        MainActivity mainActivity = getMainActivity();
        setCover(coverArt.bitmap, position);
        int color = coverArt.color;
        boolean sameColor = AbsMainActivity.currentColor == color;
        // With colorApplied false, everything is recoloured even if the colour equals currentColor.
        // markPageChanged, onCreate(Bundle) and onStart() with an empty queue clear the flag. Once
        // it is set, a repeat call with the same colour only updates the cover images.
        if (!colorApplied || !sameColor) {
            colorApplied = true;
            // The new colour and filter are stored in the activity's static fields before anything
            // is tinted. updateShuffle, updateLoop and setActionBarColor read them back from
            // there.
            AbsMainActivity.currentColor = color;
            AbsMainActivity.currentColorFilter = colorFilter;
            // Listeners registered with the activity are told about the new filter. Null entries
            // in the set are skipped.
            for (ColorFilterListener colorFilterListener : (Set<ColorFilterListener>) mainActivity.colorFilterListeners)
                if (colorFilterListener != null)
                    colorFilterListener.onColorFilterChanged(colorFilter);
            if (viewNext != null)
                viewNext.getBackground().setColorFilter(colorFilter);
            if (playView != null)
                playView.getBackground().setColorFilter(colorFilter);
            if (viewPrevious != null)
                viewPrevious.getBackground().setColorFilter(colorFilter);
            if (controlsBackground != null && controlBackgroundColored)
                controlsBackground.setColorFilter(colorFilter);
            // Окрашивание размерок
            if (seekColored) {
                seekTime.setProgressColorFilter(color, colorFilter);
                if (cSeekTime != null)
                    cSeekTime.setProgressColorFilter(color, colorFilter);
                if (extraSeekTime != null)
                    extraSeekTime.setProgressColorFilter(color, colorFilter);
            }
            if (seekVolumeColored && volumeController != null)
                volumeController.setColorFilter(colorFilter);
            // Остальное
            mainActivity.actionBarPullToRefresh.setColor(color);
            if (artistColored)
                artistView.setTextColor(color);
            if (controlTitleColored)
                cArtistView.setTextColor(color);
            if (mainActivity.actionBarColored)
                mainActivity.setActionBarColor(AbsMainActivity.currentColor);
            // Shuffle & loop
            if (shuffleLoopColored) {
                // Shuffle and loop take the tint only when they are active, the same rule
                // setSelectedIcon and setLoopIcon use.
                if (shuffleButton.isSelected())
                    shuffleButton.setColorFilter(colorFilter);
                if (PlayingService.currentLoop.isEnabled())
                    loopButton.setColorFilter(colorFilter);
            }
        }
    }

    /**
     * The art is cached for every position, but colours change only if it belongs to the page now
     * shown. The background gets a tint of the cover colour darkened by the factor 0.7.
     */
    public void onTrackInfo(int position, CoverArt coverArt) {
        itemCache.put(position, coverArt);
        if (position == viewPager.getCurrentItem()) {
            ColorFilter colorFilter = ColorUtils.createMultiplyFilter(coverArt.color);
            applyColors(coverArt, colorFilter, position);
            // Окраска фона
            if (backgroundImage != null)
                backgroundImage.setColorFilter(ColorUtils.createTintFilter(ColorUtils.darkenColor(coverArt.color, 0.7f)));
        }
    }

    /**
     * Works like onTrackInfo, but the colour data comes from AbsMainActivity.createColorInfo and
     * not from fetched art, and the background uses the activity's primary filter.
     */
    public void onTrackSelected(int position) {
        CoverArt colorInfo = AbsMainActivity.createColorInfo(position);
        itemCache.put(position, colorInfo);
        if (position == viewPager.getCurrentItem()) {
            updateCover(position);
            // Окраска фона
            if (backgroundImage != null)
                backgroundImage.setColorFilter(AbsMainActivity.getPrimaryColorFilter(position));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One handler per fragment instance. It must exist before onStart starts the ticker, which
        // sends to it.
        handler = new SeekHandler(this);
        colorApplied = false;
    }

    /**
     * Does nothing until the main pager exists. pageChangePending is raised so that the adapter
     * update caused by the switch treats the move as intended.
     */
    public void playList(ArrayList<Audio> audios, int position, boolean create) {
        if (viewPager != null) {
            pageChangePending = true;
            switchPage(position);
            // a new queue is stored as the current list, as MainActivity.setPlayingList does
            if (create && PlayingService.state != null)
                PlayingService.state.save(true);
            // Runs after the state is saved, so that the controller compares against the section
            // of the new list.
            setupController();
        }
    }

    private void setupController() {

        // The controller is rebuilt when missing, or when its source section no longer equals the
        // playing list's section. The help item is added only under the flat theme.
        if (dialogController == null || dialogController.data.list.section != PlayingService.state.list.section) {
            dialogController = TrackPopupController.create(this,
                    new PlaybackQueue(this), false, PlayingService.state);
            if (App.getInstance().isFlatTheme())
                dialogController.addListener(helpMenuItem);
        }
    }

    /**
     * Same switch as refreshPage, but marked as a deliberate page change for the adapters.
     */
    public void switchPageByUser(int newSwitchPos) {
        pageChangePending = true;
        switchPage(newSwitchPos);
    }

    /**
     * Skipped as a whole when the layout has no bitrate view, even if the sample rate and duration
     * views exist.
     */
    public void setStreamInfo(String bitrate, String sampleRate, int duration) {
        if (bitrateView != null)
            showStreamInfo(bitrate, sampleRate, duration);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The system volume may have changed while the fragment was in the background.
        if (volumeController != null)
            volumeController.refresh();
    }

    @Override
    public void onStart() {
        // Position updates start first, so the bars move as soon as the fragment is visible.
        super.onStart();
        startPositionUpdates();
        if (pendingRestore) {
            if (PlayingService.playlist.size() == 0) {
                colorApplied = false;
                int currentPosition = PlayingService.getCurrentIndex();
                // Окраска фона
                if (backgroundImage != null)
                    backgroundImage.setColorFilter(AbsMainActivity.getPrimaryColorFilter(currentPosition));
                updateCover(currentPosition);
            }
            pendingRestore = false;
        }
        // The controller is checked on every start, because the playing list may have changed
        // while the fragment was stopped.
        setupController();
        // Track text is posted to the pager's queue and not set at once, so it is read after pager
        // work already queued on the UI thread.
        viewPager.post(
                new Runnable() {
                    @Override
                    public void run() {
                        updateTrackInfo();
                    }
                }
        );
        // For example, 320 and 44100 from the player show as "320 kbps" and "44100Hz". The
        // duration goes through PlayerUtils.formatTime.
        showStreamInfo(PlayingService.bassPlayer.getBitrate() + " kbps",
                PlayingService.bassPlayer.getSampleRate() + "Hz",
                PlayingService.bassPlayer.getDuration());
        setPlayButtons(PlayingService.isPlaying);
        updateLoop(PlayingService.currentLoop);
        updateShuffle(PlayingService.shuffleEnabled);
    }

    private void showStreamInfo(String bitrate, String sampleRate, int duration) {
        if (bitrateView != null)
            bitrateView.setText(bitrate);
        if (sampleRateView != null)
            sampleRateView.setText(sampleRate);
        if (durationView != null)
            durationView.setText(PlayerUtils.formatTime(duration));
    }

    @Override
    public void onStop() {
        // Stops the ticker and any pending ambient hide, so nothing touches the views while the
        // fragment is not visible.
        super.onStop();
        stopPositionUpdates();
        cancelHide();
    }

    /**
     * Down and move events show the ambient views again and cancel the timer. Lifting the finger
     * or a cancel starts the hide countdown again.
     */
    public void onMotion(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                scheduleHide(false);
                break;
            default:
                scheduleHide(true);
        }
    }

    @Override
    public int getLayoutId() {
        // The layout comes from the theme attribute, so each theme can give its own screen.
        int resId = ResourceUtils.resolveAttrResId(R.attr.layout_playback, getActivity());
        return resId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pendingRestore lets onStart() recolour once from the service position when the queue is
        // empty, and onStart() then clears it.
        pendingRestore = true;
        MainActivity mainActivity = getMainActivity();
        // collapsed (set at slide offset 0, the open panel) is taken from the activity only when
        // state is being restored; a fresh start begins with the panel closed.
        if (savedInstanceState != null)
            collapsed = mainActivity.playBackPanel.isExpanded();
        else
            collapsed = false;
        // Selecting the text views lets a marquee ellipsize, if the layout sets one, scroll long
        // artist and title text.
        artistView.setSelected(true);
        titleView.setSelected(true);
        loadShowcasePrefs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the track popup controller. Whether it handled them is only logged.
        super.onActivityResult(requestCode, resultCode, data);
        boolean controllerResulted;
        controllerResulted = handleControllerResult(
                dialogController,
                requestCode, resultCode, data
        );
        AppLog.logInfo("devuser: onActivityResult playbackFragment controllerResulted = " + controllerResulted);
    }

    /**
     * Returns true only when the helper is an ActivityResultListener and its own onActivityResult
     * returned true.
     */
    public static boolean handleControllerResult(ContextMenuHelper current,
                                                 int requestCode,
                                                 int resultCode, Intent data) {
        return current != null && current instanceof ActivityResultListener &&
                ((ActivityResultListener) current).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same as setPlayButtons, so it also checks the hide timer again.
     */
    public void setPlayingState(boolean playing) {
        setPlayButtons(playing);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MainActivity mainActivity = getMainActivity();
        controlTitleColored = ResourceUtils.getBoolean2(R.attr.control_title_colored, mainActivity);
        artistColored = ResourceUtils.getBoolean2(R.attr.playback_artist_colored, mainActivity);
        fallbackCoverSmall = ResourceUtils.resolveAttrResId(R.attr.fallback_cover_small, mainActivity);
        imageBackgroundShow = ResourceUtils.getBoolean2(R.attr.image_background_show, mainActivity);
        seekColored = ResourceUtils.getBoolean2(R.attr.playback_seek_colored, mainActivity);
        seekVolumeColored = ResourceUtils.getBoolean2(R.attr.playback_seek_volume_colored, mainActivity);
        controlBackgroundColored = ResourceUtils.getBoolean2(R.attr.control_background_colored, mainActivity);
        shuffleLoopColored = ResourceUtils.getBoolean2(R.attr.playback_shuffle_loop_selected_colored, mainActivity);

        // The fallback backgrounds and the blur radius are loaded only when backgrounds are shown,
        // and setCover uses them only in that case.
        if (imageBackgroundShow) {
            fallbackBackgrounds = ResourceUtils.getResourceIdArrayFromAttr(R.attr.fallback_cover_background, mainActivity);
            blurRadius = ResourceUtils.getInteger2(R.attr.list_background_blur_radius, mainActivity);
        }
        // Theme arrays list views whose touch area is changed. The optional borders array gives
        // one value per view and is read by the same index.
        int hiddenViewsResId = ResourceUtils.resolveAttrResId(R.attr.playback_ignored_view_ids, mainActivity);
        int hiddenBordersResId = ResourceUtils.resolveAttrResId(R.attr.playback_ignored_view_borders, mainActivity);
        if (hiddenViewsResId != 0) {
            final int[] viewIds = ResourceUtils.getResourceIdArray(hiddenViewsResId, mainActivity);
            final int[] borders = hiddenBordersResId == 0 ? null :
                    ResourceUtils.getResourceIdArray(hiddenBordersResId, mainActivity);
            final int size = viewIds.length;
            for (int index = 0; index < size; ++index) {
                final View view2 = view.findViewById(viewIds[index]);
                final int border = borders == null ? 0 : borders[index];
                // The hit rect can be measured only after layout, so the work waits for the first
                // global layout and then removes its own listener so it runs once.
                view2.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                // API 16 renamed the listener removal method, so older versions
                                // call the deprecated name.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    view2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                else
                                    view2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                final Rect rect = new Rect();
                                view2.getHitRect(rect);
                                int width = mainActivity.getResources().getDisplayMetrics().widthPixels;
                                // Border 2 sets the right edge to 0. Border 1 and any other value
                                // stretch it to the screen width. The delegate then hands touches
                                // on view2 inside that rect to the fragment's root view.
                                switch (border) {
                                    default:
                                        rect.right = width;
                                        break;
                                    case 1:
                                        rect.right = width;
                                        break;
                                    case 2:
                                        rect.right = 0;
                                }
                                view2.setTouchDelegate(new TouchDelegate(rect, view));
                            }
                        }
                );
            }
        }
    }

    public void refreshInfo() {
        updateTrackInfo();
    }

    /**
     * Returns early once the view is gone, because this also runs from posted runnables. A page
     * index at or past the playlist size clears every text and shows a zero count.
     */
    public void updateTrackInfo() {
        if (getView() == null) return;
        int page = viewPager.getCurrentItem();
        if (PlayingService.playlist.size() <= page) {
            artistView.setText(null);
            titleView.setText(null);
            if (cArtistView != null)
                cArtistView.setText(null);
            if (cTitleView != null)
                cTitleView.setText(null);
            countView.setText("0 " + getString(R.string.of) + " 0");
            setDownloadedState(false, false);
        } else {
            Audio audio = (Audio) PlayingService.playlist.get(page);
            String artist = getArtist(audio);
            artistView.setText(artist);
            titleView.setText(audio.getTitle());
            if (cArtistView != null)
                cArtistView.setText(artist);
            if (cTitleView != null)
                cTitleView.setText(audio.getTitle());
            // For example, page index 2 in a 10-track list shows 3, the R.string.of text, then 10.
            countView.setText((page + 1) + " " + getString(R.string.of) + " " + PlayingService.playlist.size());
            updateCacheIcon(audio);
        }
    }

    /**
     * Zeroes the played and buffered parts of every bar, so a track change never shows the old
     * track's progress.
     */
    public void resetSeekBars() {
        seekTime.setProgress(0);
        seekTime.setSecondaryProgress(0);
        if (extraSeekTime != null) {
            extraSeekTime.setProgress(0);
            extraSeekTime.setSecondaryProgress(0);
        }
        if (cSeekTime != null) {
            cSeekTime.setProgress(0);
            cSeekTime.setSecondaryProgress(0);
        }
    }

    public void refreshVolume() {
        if (volumeController != null)
            volumeController.refresh();
    }

    /**
     * The page count is refreshed with the play state, and the control adapter is redrawn.
     */
    public void onPlayStateChanged(boolean isPlaying) {
        if (pagerAdapter != null)
            pagerAdapter.updatePageCount(isPlaying);
        if (controlPagerAdapter != null)
            controlPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // No control reacts while the page shown is past the end of the playlist, which includes
        // an empty queue. Compact ("C") and full buttons share each action.
        if (PlayingService.playlist.size() > viewPager.getCurrentItem()) {
            switch (v.getId()) {
                case R.id.imageCPlay:
                case R.id.imagePlay:
                    getMainActivity().togglePlayback();
                    break;
                case R.id.imageCNext:
                case R.id.imageNext:
                    nextTrack();
                    break;
                case R.id.imageCPrevious:
                case R.id.imagePrevious:
                    previousTrack();
                    break;
                case R.id.imageLoop:
                    // The first tap shows the loop dialog and turns the preference off at once
                    // with commit. Every later tap asks the service to step the loop mode and show
                    // a toast.
                    if (App.getPreferences().getBoolean("show_loop_dialog_on_click", true)) {
                        App
                                .getPreferences()
                                .edit()
                                .putBoolean("show_loop_dialog_on_click", false)
                                .commit();
                        showLoopDialog();
                    } else
                        getActivity().startService(new Intent(getActivity(), PlayingService.class)
                                .setAction("ru.landaria.player.action.loop")
                                .putExtra("ru.landaria.player.extra.display_loop_toast", true));
                    break;
                case R.id.imageShuffle:
                    sendServiceAction("ru.landaria.player.action.shuffle");
                    break;
                case R.id.textTitle:
                case R.id.textArtist:
                    showLyrics(PlayingService.getCurrentAudio());
                    break;
                case R.id.imageDownloaded:
                    // Only a selected button, meaning the track is cached, asks the controller to
                    // delete the cache for the current page.
                    if (downloadedButton.isSelected())
                        dialogController.onMenuItemSelected(R.id.itemDeleteCache, viewPager.getCurrentItem());
                    break;
                case R.id.imageContext:
                    // The context menu needs a controller and at least one track, and it is
                    // anchored to the context button.
                    if (dialogController != null && PlayingService.playlist.size() > 0)
                        dialogController.showContextMenu(viewPager.getCurrentItem(), contextButton);
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes every posted runnable and message (hide, switch, showcase and the ticker's
        // messages), so none runs against destroyed views.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops cached cover art when the fragment itself goes away.
        itemCache.clear();
    }

    private void initViews2(View view, Bundle savedInstance) {
        // Инициализация вьюх
        downloadedButton = view.findViewById(R.id.imageDownloaded);
        downloadedButton.setOnClickListener(this);
        backgroundImage = (ImageView) view.findViewById(R.id.imageBackground);
        artistView = (TextView) view.findViewById(R.id.textArtist);
        titleView = (TextView) view.findViewById(R.id.textTitle);
        artistView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        countView = (TextView) view.findViewById(R.id.textCount);
        shuffleButton = (ImageView) view.findViewById(R.id.imageShuffle);
        loopButton = (ImageView) view.findViewById(R.id.imageLoop);
        cAlbumImage = (ImageView) view.findViewById(R.id.imageCAlbum);
        cArtistView = (TextView) view.findViewById(R.id.textCArtist);
        cTitleView = (TextView) view.findViewById(R.id.textCTitle);
        controlsRoot = view.findViewById(R.id.rootControls);
        controlsBackground = (ImageView) view.findViewById(R.id.imageControlsBackground);
        View cNextButton = view.findViewById(R.id.imageCNext);
        View cPreviousButton = view.findViewById(R.id.imageCPrevious);
        cPlayButton = view.findViewById(R.id.imageCPlay);
        View nextButton = view.findViewById(R.id.imageNext);
        View previousButton = view.findViewById(R.id.imagePrevious);
        playButton = view.findViewById(R.id.imagePlay);
        arrowView = view.findViewById(R.id.imageArrow);
        seekTime = (SeekableView) view.findViewById(R.id.seekTime);
        // Every seek bar uses a 0..2000 scale, the same scale the seek callback and updateSeekBars
        // convert to and from.
        seekTime.setMaxProgress(2000);
        seekTime.setSeekableViewCallbacks(seekableCallbacks);
        cSeekTime = (SeekableView) view.findViewById(R.id.seekCTime);
        if (cSeekTime != null) {
            cSeekTime.setMaxProgress(2000);
            cSeekTime.setSeekableViewCallbacks(seekableCallbacks);
        }
        extraSeekTime = (SeekableView) view.findViewById(R.id.seekTimeExtra);
        if (extraSeekTime != null) {
            extraSeekTime.setMaxProgress(2000);
            extraSeekTime.setSeekableViewCallbacks(seekableCallbacks);
        }
        elapsedView = (TextView) view.findViewById(R.id.textElapsed);
        durationView = (TextView) view.findViewById(R.id.textDuration);
        bitrateView = (TextView) view.findViewById(R.id.textBitrate);
        sampleRateView = (TextView) view.findViewById(R.id.textSampleRate);
        contextButton = view.findViewById(R.id.imageContext);
        contextButton.setOnClickListener(this);
        // Next and previous use the press-time touch listener, while play uses an ordinary click.
        nextButton.setOnTouchListener(touchListener);
        playButton.setOnClickListener(this);
        previousButton.setOnTouchListener(touchListener);
        cPlayButton.setOnClickListener(this);
        if (cNextButton != null)
            cNextButton.setOnTouchListener(touchListener);
        if (cPreviousButton != null)
            cPreviousButton.setOnTouchListener(touchListener);
        loopButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        viewNext = view.findViewById(R.id.viewNext);
        playView = view.findViewById(R.id.viewPlay);
        viewPrevious = view.findViewById(R.id.viewPrevious);
        playbackBackground = (ImageView) view.findViewById(R.id.imagePlaybackBackground);
        // Keeps the small cover out of saved view state. Covers are set again from colour data
        // after a restore.
        cAlbumImage.setSaveEnabled(false);

        // The main pager comes before the control pager. Both read pageChangePending and the
        // playlist once their adapters exist.
        initPager(view, savedInstance);
        initControlPager(view);

        // Инициализация переключателя громкости
        final View volumeRootView = view.findViewById(R.id.seekVolume);
        // A volume controller is made only when the layout has a volume seek bar. refreshVolume
        // and onResume both check it for null.
        if (volumeRootView != null)
            volumeController = new VolumeBarController(view, getActivity(), (SeekableView) volumeRootView);
        // Исключаемые вьюхи
        hiddenViewsOnExpand = collectViews(R.attr.playback_hidden_view_ids_on_expand, view);
        ambientViewsOff = collectViews(R.attr.playback_ambient_views_off, view);
        ambientViewsOn = collectViews(R.attr.playback_ambient_views_on, view);
        // With ambient views defined, the screen starts out of ambient state: "on" views hidden
        // and disabled, "off" views shown.
        if (ambientViewsOn != null)
            setAmbientEnabled(false);
        // Обработчик на долгое нажатие на кнопку повтора
        loopButton.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showLoopDialog();
                        return true;
                    }
                }
        );
        // Обработчик кнопки эквалайзера
        View equalizerButton = view.findViewById(R.id.imageEqualizer);
        // The equalizer popup passes its item clicks to the activity's options-menu handler and
        // returns that handler's result.
        if (equalizerButton != null)
            equalizerButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                            popupMenu.inflate(R.menu.equalizer_menu);
                            popupMenu.setOnMenuItemClickListener(
                                    new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            return getMainActivity().onOptionsItemSelected(item);
                                        }
                                    }
                            );
                            popupMenu.show();
                        }
                    }
            );
    }

    /**
     * Uses the dialog's showSafely helper with the tag "LoopDialog".
     */
    final void showLoopDialog() {
        new LoopDialog().showSafely(getFragmentManager(), "LoopDialog");
    }

    /**
     * Returns null when the attribute gives no id array. Otherwise it holds, in array order, the
     * views found for those ids in the fragment's view.
     */
    private ArrayList collectViews(int resId, View view) {
        int[] ids = ResourceUtils.getResourceIdArrayFromAttr(resId, getActivity());
        if (ids == null)
            return null;
        ArrayList collectedViews = new ArrayList();
        for (int i : ids)
            collectedViews.add(view.findViewById(i));
        return collectedViews;
    }

    /**
     * Any pending hide is removed first, so at most one is queued. If already hidden, a touch, a
     * pause or a closed panel brings the views back. If not hidden, the views hide 3500 ms later
     * only while playing, open and untouched.
     */
    private void scheduleHide(boolean isTouched) {
        if (ambientViewsOff != null) {
            if (hideRunnable != null)
                handler.removeCallbacks(hideRunnable);
            if (ambientHidden) {
                if (isTouched || !PlayingService.isPlaying || !collapsed)
                    animateAmbient(false);
            } else if (!isTouched && PlayingService.isPlaying && collapsed) {
                hideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        animateAmbient(true);
                    }
                };
                handler.postDelayed(hideRunnable, 3500);
            }
        }
    }

    /**
     * Cancels only the hide timer and does not undo ambient state already shown.
     */
    private void cancelHide() {
        if (hideRunnable != null)
            handler.removeCallbacks(hideRunnable);
    }

    /**
     * True shows and enables the "on" views and hides and disables the "off" views, and false does
     * the reverse. Disabling keeps views at alpha 0 from taking clicks.
     */
    final void setAmbientEnabled(boolean isEnabled) {
        for (View view : (List<View>) ambientViewsOn) {
            setViewEnabled(view, isEnabled);
            view.setAlpha(isEnabled ? 1.0f : 0.0f);
        }
        for (View view : (List<View>) ambientViewsOff) {
            setViewEnabled(view, !isEnabled);
            view.setAlpha(!isEnabled ? 1.0f : 0.0f);
        }
    }

    /**
     * For a ViewGroup, only its direct children are enabled or disabled. The group itself and
     * deeper children stay as they are.
     */
    private void setViewEnabled(View view, boolean isEnabled) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; ++i)
                group.getChildAt(i).setEnabled(isEnabled);
        } else
            view.setEnabled(isEnabled);
    }

    /**
     * Both lists share two 400 ms fades. When hidden is true the "on" views fade in and the "off"
     * views fade out, and the reverse when false.
     */
    final void animateAmbient(final boolean hidden) {
        ambientHidden = hidden;
        AlphaAnimation onAnimation = new AlphaAnimation(0.0f, 1.0f);
        onAnimation.setFillAfter(true);
        onAnimation.setDuration(400);
        final AlphaAnimation offAnimation = new AlphaAnimation(1.0f, 0.0f);
        offAnimation.setFillAfter(true);
        offAnimation.setDuration(400);
        offAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    // When the fade-out ends, alpha and enabled state are set for good, so the
                    // final state lasts after the animation is cleared.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setAmbientEnabled(hidden);
                    }
                }
        );
        for (View view : (List<View>) ambientViewsOn) {
            view.clearAnimation();
            view.setAnimation(hidden ? onAnimation : offAnimation);
        }
        for (View view : (List<View>) ambientViewsOff) {
            view.clearAnimation();
            view.setAnimation(hidden ? offAnimation : onAnimation);
        }
        onAnimation.start();
        offAnimation.start();
    }

    private String getArtist(Audio audio) {
        return audio.getArtist();
    }

    /**
     * The control pager exists only in some layouts, and every later use checks it for null.
     */
    private void initControlPager(View view) {
        controlPager = (ViewPager)view.findViewById(R.id.viewPagerControl);
        // ViewPager существует только для некоторых тем
        if (controlPager == null) return;
        controlPager.setPageTransformer(
                false,
                new ViewPager.PageTransformer() {
                    @Override
                    public void transformPage(View view, float pos) {
                        // Tilts each control page about its X axis, 45 degrees per page of offset.
                        // A page one step away is tilted 45 degrees.
                        view.setRotationX(45.0f * pos);
                    }
                });
        controlPager.setScrollSpeed(1.5f);
        controlPager.setInerciatAt(0.0f);
        controlPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Once a swipe comes to rest on a page that is not the service's current
                        // track, the activity is asked to play that position.
                        if (state == ViewPager.SCROLL_STATE_IDLE &&
                                PlayingService.currentIndex != controlPager.getCurrentItem())
                            getMainActivity().changePosition(controlPager.getCurrentItem());
                    }
                }
        );

        // The control adapter shows one ControlFragment per playlist entry. Only the entry at the
        // service's current index is created with the second argument true.
        controlPagerAdapter = new PlaybackPagerAdapter(this, getChildFragmentManager()) {
            public Object getBlockedObjectAt(int index) {
                return null;
            }

            @Override
            public int getCount() {
                return PlayingService.playlist.size();
            }

            @Override
            public Fragment getItem(int index) {
                return ControlFragment.newInstance(index, index == PlayingService.currentIndex);
            }

            public Object getBlockingObject() {
                return null;
            }

            @Override
            public void startUpdate(ViewGroup container) {
                // The page is read before super.startUpdate. When a page change is pending, the
                // flag is cleared and the pager is put back on that page.
                int oldPage = controlPager.getCurrentItem();
                super.startUpdate(container);
                if (pageChangePending) {
                    pageChangePending = false;
                    controlPager.setCurrentItem(oldPage);
                }
            }
        };
        controlPager.setAdapter(controlPagerAdapter);
        // After 10 ms, the control fragments the adapter holds and that flag isControlPager ask
        // the activity for their track info.
        view.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        List<Fragment> fragments = ((PlaybackPagerAdapter) controlPagerAdapter).getCurrentFragments();
                        for (Fragment fragment : fragments)
                            if (fragment != null && fragment instanceof ControlFragment &&
                                    ((ControlFragment) fragment).isControlPager)
                                getMainActivity().requestTrackInfo(((ControlFragment) fragment));
                    }
                },
                10
        );
    }

    private void initPager(View view, Bundle savedInstanceState) {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        int clipToPaddingResId = ResourceUtils.resolveAttrResId(R.attr.playback_viewpager_clip_to_padding, getActivity());
        // Clip-to-padding is changed only when the theme gives a boolean resource for it.
        if (clipToPaddingResId != 0)
            viewPager.setClipToPadding(getResources().getBoolean(clipToPaddingResId));
        int pageMarginResId = ResourceUtils.resolveAttrResId(R.attr.playback_viewpager_page_margin, getActivity());
        // Стандартное значение 1
        int pageLimit = 1;
        if (pageMarginResId != 0) {
            int marginPx = getResources().getDimensionPixelSize(pageMarginResId);
            viewPager.setPageMargin(marginPx);
            // A negative margin makes neighbouring pages overlap into view, so two pages on each
            // side are kept alive in place of one. For example, a margin of -20 px gives a limit
            // of 2.
            if (marginPx < 0)
                pageLimit = 2;
        }
        viewPager.setOffscreenPageLimit(pageLimit);
        // Определение стиля переключения
        int transformMode = ResourceUtils.getInteger2(R.attr.playback_transform_mode, getActivity());
        pageChangeListener = new PageChangeForwarder(this);
        switch (transformMode) {
            case 1:
                viewPager.setPageTransformer(false, new CubeTransformer());
                // Only the cube mode passes scroll progress to a colour listener. The flat and
                // fade modes clear it.
                pageChangeListener.setScrollListener(new ColorScrollListener(this));
                viewPager.setScrollSpeed(2.6f);
                viewPager.setInerciatAt(0.2f);
                break;
            case 2:
                viewPager.setPageTransformer(false, null);
                pageChangeListener.setScrollListener(null);
                viewPager.setScrollSpeed(2.0f);
                viewPager.setInerciatAt(0.0f);
                break;
            case 3:
                viewPager.setPageTransformer(false, new FadeTransformer(this));
                pageChangeListener.setScrollListener(null);
                viewPager.setScrollSpeed(2.6f);
                viewPager.setInerciatAt(0.0f);
                break;
            default:
                throw new IllegalArgumentException("unknown mode " + transformMode);
        }
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setOnLongClickListener(
                new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        showLyrics(PlayingService.getCurrentAudio());
                        return true;
                    }
                });
        viewPager.setOnDoubleTapListener(
                new ViewPager.OnDoubleTapListener() {
                    @Override
                    public void onDoubleTap(final int position) {
                        // A double tap on a neighbouring page scrolls to it with animation and
                        // marks the change as deliberate. A tap on the current page does nothing.
                        if (position != viewPager.getCurrentItem()) {
                            pageChangePending = true;
                            viewPager.setCurrentItem(position, true);
                        }
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent event) {
                        return false;
                    }
                }
        );
        calcPadding = ResourceUtils.getDimensionPixelSize2(R.attr.playback_viewpager_pad_for_calc_fixed_size, getActivity());
        // With a fixed calc padding, the main adapter is made only after the first layout. Until
        // then pagerAdapter is null, which is why other methods check it.
        if (calcPadding != 0) {
            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            else
                                viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            pagerAdapter = new PlaybackPagerAdapter(PlaybackFragment.this, getChildFragmentManager()) {
                                @Override
                                public int getCalckPadding() {
                                    return calcPadding;
                                }
                            };
                            viewPager.setAdapter(pagerAdapter);
                        }
                    }
            );
        } else {
            pagerAdapter = new PlaybackPagerAdapter(PlaybackFragment.this, getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
        }
    }

    /**
     * Called from onStart and from onSlideOffset at offset 0. The thread check keeps a second
     * ticker from starting while one runs.
     */
    private void startPositionUpdates() {
        // When closed with no compact seek bar, the bars are refreshed only once here. Otherwise
        // a background thread drives the handler. A new thread is started only when none exists or
        // the old one was interrupted.
        if (!collapsed && cSeekTime == null)
            updateSeekBars();
        else if (positionThread == null || positionThread.isInterrupted()) {
            positionThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                while (!Thread.interrupted()) {
                                    // One empty message 2957 (update the seek bars) is sent
                                    // every 25 ms, about 40 per second. The loop ends on
                                    // interrupt, either through the flag check or through the
                                    // InterruptedException thrown by sleep.
                                    Thread.sleep(25);
                                    handler.sendEmptyMessage(2957);
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
            );
            // Priority 1 is Thread.MIN_PRIORITY, so the ticker yields to the UI thread.
            positionThread.setPriority(1);
            positionThread.start();
        }
    }

    /**
     * Interrupting ends the ticker's loop. Dropping the reference lets the next start make a new
     * thread.
     */
    private void stopPositionUpdates() {
        if (positionThread != null && !positionThread.isInterrupted()) {
            positionThread.interrupt();
            positionThread = null;
        }
    }

    /**
     * The bars are zeroed before the service is asked to change track, so they show 0 at once and
     * not the old position.
     */
    final void nextTrack() {
        resetSeekBars();
        getMainActivity().startServiceAction("ru.landaria.player.action.next");
    }

    final void previousTrack() {
        resetSeekBars();
        getMainActivity().startServiceAction("ru.landaria.player.action.previous");
    }

    /**
     * Lyrics open for the service's current track and index, not for the page on screen.
     */
    private void showLyrics(Audio audio) {
        LyricsDialog lyricsDialog = LyricsDialog.newInstance(audio, PlayingService.getCurrentIndex(), false);
        lyricsDialog.show(getFragmentManager(), LyricsDialog.class.getSimpleName());
    }

    public void onSlideOffset(float slideOffset) {
        if (viewPager != null) {
            // Offset 0.0 means expanded, 1.0 collapsed. For example, offset 0.25 gives pager alpha
            // 0.75, controls alpha 0.25, and an arrow turned 45 degrees with alpha 0.95.
            float alpha = Math.abs(1.0f - slideOffset);
            if (arrowView != null) {
                arrowView.setRotation(180.0f * slideOffset);
                arrowView.setAlpha(0.2f + alpha);
            }
            controlsRoot.setAlpha(slideOffset);
            viewPager.setAlpha(alpha);

            // Only the exact end values 0 and 1 change state. Offsets in between only set alphas
            // and the arrow.
            if (slideOffset == 1.0f) {
                collapsed = false;
                // hiddenViewsOnExpand become invisible once fully collapsed and visible again on
                // leaving that state.
                if (hiddenViewsOnExpand != null)
                    for (Object view : hiddenViewsOnExpand)
                        ((View) view).setVisibility(View.INVISIBLE);
                // Without a compact seek bar, position ticks run only while expanded: they stop
                // here on full collapse and start again on full expand.
                if (cSeekTime == null)
                    stopPositionUpdates();
                if (arrowView != null)
                    arrowView.setActivated(true);
                // At full collapse the ambient views may need to come back, because scheduleHide
                // hides them only while collapsed is true.
                scheduleHide(false);
            } else if (!collapsed) {
                if (arrowView != null)
                    arrowView.setActivated(false);
                if (hiddenViewsOnExpand != null)
                    for (Object view : hiddenViewsOnExpand)
                        ((View) view).setVisibility(View.VISIBLE);
            }
            if (slideOffset == 0.0f) {
                collapsed = true;
                if (cSeekTime == null)
                    startPositionUpdates();
                // The controls bar is hidden once the panel is fully open and shown at every other
                // offset.
                controlsRoot.setVisibility(View.INVISIBLE);
                // Обновление вьюпейджера
                if (PlayingService.playlist.size() > 1)
                    try {
                        // A zero-distance fake drag makes the pager place its pages again. It runs
                        // only when there are at least two tracks, and any exception from it is
                        // ignored.
                        viewPager.beginFakeDrag();
                        viewPager.fakeDragBy(0.0f);
                        viewPager.endFakeDrag();
                    } catch (Exception ignored) {
                    }
                // The panel has just fully opened, so a showcase may be posted and the hide timer
                // started.
                scheduleShowCase();
                scheduleHide(false);
            } else
                controlsRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: played time 90000 of a 180000 duration gives 90000 * 2000 / 180000 = 1000, half the
     * bar. A zero duration gives 0 and avoids dividing by zero.
     */
    final void updateSeekBars() {

        int position = PlayingService.bassPlayer.getPlayedTime();
        int duration = PlayingService.bassPlayer.getDuration();
        int calcProgress = duration == 0 ? 0
                : (int) ((long) position * 2000 / duration);
        // Buffered progress goes to every bar even while the user drags.
        int secondaryProgress = PlayingService.bassPlayer.getBufferedPermille();
        seekTime.setSecondaryProgress(secondaryProgress);
        if (cSeekTime != null)
            cSeekTime.setSecondaryProgress(secondaryProgress);
        if (extraSeekTime != null)
            extraSeekTime.setSecondaryProgress(secondaryProgress);
        if (!userSeeking && !dragging) {

            elapsedView.setText(PlayerUtils.formatTime(position));
            seekTime.setProgress(calcProgress);
            if (cSeekTime != null)
                cSeekTime.setProgress(calcProgress);
            if (extraSeekTime != null)
                extraSeekTime.setProgress(calcProgress);
        }
    }

    /**
     * Debounces page switches. Each call cancels the switch still waiting, and with schedule true
     * posts a new one that, after 180 ms, asks the activity to play the position and then moves
     * the pagers. pendingSwitch is cleared only here, when a waiting switch is cancelled.
     */
    void scheduleSwitch(final int newSwitchPos, boolean schedule) {
        if (switchRunnable != null) {
            handler.removeCallbacks(switchRunnable);
            switchRunnable = null;
            pendingSwitch = false;
        }
        if (schedule) {
            // The bars are zeroed at once, so the 180 ms wait does not show the old track's
            // progress.
            resetSeekBars();
            switchRunnable = new Runnable() {
                @Override
                public void run() {
                    getMainActivity().changePosition(newSwitchPos);
                    switchPage(newSwitchPos);
                }
            };
            handler.postDelayed(switchRunnable, 180);
            pendingSwitch = true;
        }
    }

    /**
     * Added to the track popup only under the flat theme. Picking it starts the playback tour and
     * reports the item as handled.
     */
    private final ContextMenuItem helpMenuItem = new ContextMenuItem(
            R.id.itemHelp,
            R.string.tutorial,
            new ContextMenuListener() {
                @Override
                public boolean onItemSelected(ContextMenuItem item) {
                    showPlaybackShowCase();
                    return true;
                }
            }
    );
    /**
     * The hide timer posted by scheduleHide and removed by cancelHide and onDestroyView.
     */
    Runnable hideRunnable;
    /**
     * The debounced switch posted by scheduleSwitch. It is null after a cancel, and otherwise
     * holds the last one posted.
     */
    Runnable switchRunnable;
}
