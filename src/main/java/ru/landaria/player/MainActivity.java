package ru.landaria.player;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

import ru.landaria.player.Activities.LandariaDialogActivity;
import ru.landaria.player.Activities.ShowCaseDialog;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.LandariaDialogData;
import ru.landaria.player.Datas.TagEncData;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.enums.ResolvedLicense;
import ru.landaria.player.Datas.lists.ListCallback;
import ru.landaria.player.Datas.lists.ProgressCallback;
import ru.landaria.player.Datas.lists.ReadOnlyCheck;
import ru.landaria.player.Datas.lists.Readiness;
import ru.landaria.player.Datas.lists.Selectable;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Datas.states.DropboxStateData;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Dialogs.BuyDialog;
import ru.landaria.player.Dialogs.DownloadingDialog;
import ru.landaria.player.Dialogs.ThemeSelectionListener;
import ru.landaria.player.Fragments.Dropbox.DropboxFoldersFragment;
import ru.landaria.player.Fragments.Dropbox.DropboxPlaylistFragment;
import ru.landaria.player.Fragments.Dropbox.DropboxSavedFragment;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.Fragments.ControlFragment;
import ru.landaria.player.Fragments.MenuFragment;
import ru.landaria.player.Fragments.PlaybackFragment;
import ru.landaria.player.Fragments.QueueFragment;
import ru.landaria.player.Fragments.Vk.MyMusicHostFragment;
import ru.landaria.player.Fragments.Vk.SearchVkFragment;
import ru.landaria.player.Fragments.Vk.TracksVkFragment;
import ru.landaria.player.Fragments.local.FoldersFragment;
import ru.landaria.player.Fragments.local.TracksLocalFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.IntentHandler;
import ru.landaria.player.Helpers.LicenseCallback;
import ru.landaria.player.Helpers.LicenseChecker;
import ru.landaria.player.Helpers.MultipleBroadcastReceiver;
import ru.landaria.player.Helpers.PlaylistParser;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.NativeScanListener;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

/**
 * The launcher: the list area (R.id.content) under the toolbar, the side menu (MenuFragment), and
 * the slide-up playback panel holding the queue panel. The list shown is the last one the user
 * opened; menu items swap it. Its listeners and handlers are the MainActivity$N classes.
 */
public class MainActivity extends AbsMainActivity implements ThemeSelectionListener, LicenseCallback {

    public PlaybackFragment playbackFragment;
    public QueueFragment queueFragment;
    public SlidingUpPanelLayout playBackPanel;
    public SlidingUpPanelLayout queuePanel;
    public View bannerView;
    public ListCallback listCallback;
    public Readiness readiness;
    public boolean fakeProgressShown;
    /** True from onCreate until the activity first stops: list fragments then skip their reload on start. */
    public static boolean justCreated;
    /** The list area (R.id.content). */
    public View listContainer;
    /** The one-time hint, after the first tap on a track, that a long press selects tracks. */
    public Toast hintBubble;
    public boolean hintsSuppressed;
    private int headerOffset;

    public final Set<ColorFilterListener> colorFilterListeners = new HashSet<>();
    private final MainActivity$30 showCaseReceiver = new MainActivity$30(this);
    private long updatesPostponedUntil;

    /**
     * Whole days since the app was first opened; the first call stores that moment. The trial
     * counts from it.
     */
    public static int daysSinceFirstOpened() {
        SharedPreferences preferences = App.getPreferences();
        long now = System.currentTimeMillis();
        long firstOpen = preferences.getLong("time_on_first_open", 0);
        if (firstOpen == 0) {
            firstOpen = now;
            preferences.edit().putLong("time_on_first_open", firstOpen).apply();
        }
        return (int) ((now - firstOpen) / (24L * 60 * 60 * 1000));
    }

    /** The milliseconds of the given number of days. */
    public static long computeTimeout(int days) {
        return days * 24L * 60 * 60 * 1000;
    }

    /** The unlocker app sold on Google Play, whose licence unlocks this one. */
    public static String appPackage() {
        return "ru.landaria.player_unlocker";
    }

    /** The secure setting an in-app purchase of premium is recorded under. */
    public static String premiumKey() {
        return "premium";
    }

    /** The setting that keeps when premium was bought. */
    public static String premiumTimeKey() {
        return "premium_time";
    }

    /** The average colour of the bitmap's pixels, read from a copy scaled down to 16x16. */
    public static int analyzeColor(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 16, 16, true);
        long r = 0, g = 0, b = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int pixel = small.getPixel(x, y);
                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
            }
        }
        if (small != bitmap)
            small.recycle();
        return Color.rgb((int) (r / 256), (int) (g / 256), (int) (b / 256));
    }

    // ---- Now playing, queue and covers: the playback and queue panels and CoversDialog ----

    /** The compact player (no cover pages): isCompact() is its reverse. */
    public static boolean compactMode;
    /** The cover a page shows while its track has none. */
    public int defaultCoverRes = R.drawable.fallback_cover;

    /** Shows the playback panel while the queue has tracks, or when asked; hides it otherwise. */
    public static void setPlayingVisible(boolean visible, MainActivity activity) {
        if (activity == null || activity.playBackPanel == null)
            return;
        if (visible || PlayingService.playlist.size() > 0)
            activity.playBackPanel.show();
        else
            activity.playBackPanel.hide();
    }

    /** A picture lying in the folder: cover/folder/front/album art first, else any jpg or png. */
    public static String getPicturePathInFolder(String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null)
            return null;
        File any = null;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (!file.isFile() || !(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")))
                continue;
            if (name.startsWith("cover") || name.startsWith("folder") || name.startsWith("front") || name.startsWith("albumart"))
                return file.getPath();
            if (any == null)
                any = file;
        }
        return any == null ? null : any.getPath();
    }

    public void togglePlayback() {
        startServiceAction("ru.landaria.player.action.play");
    }

    /** Plays the queue's track at position, starting the service when it is not running yet. */
    public void playTrack(int position) {
        PlayingService service = PlayingService.getInstance();
        if (service != null) {
            service.playTrack(position, 0, true);
        } else {
            PlayingService.currentIndex = position;
            startServiceAction("ru.landaria.player.action.play");
        }
    }

    /** A page the user moved to in a playback pager: its track plays unless it is the current one. */
    public void changePosition(int position) {
        if (position != PlayingService.currentIndex && position < PlayingService.playlist.size())
            playTrack(position);
    }

    /** A tap on the playing track in a list opens the now-playing panel. */
    public void onCurrentTrackClicked() {
        playBackPanel.expand();
    }

    /** The control pager's page of the playing track takes the cover colour. */
    public void requestTrackInfo(ControlFragment fragment) {
        if (fragment.titleView != null)
            fragment.titleView.setTextColor(AbsMainActivity.currentColor);
    }

    public void reloadPlayer() {
        if (playbackFragment != null) {
            playbackFragment.setPlayingState(PlayingService.isPlaying);
            playbackFragment.onPlayStateChanged(PlayingService.isPlaying);
        }
        if (progressCallback != null)
            progressCallback.onFinished();
    }

    /** A dialog that follows playback (LyricsDialog) while it is shown. */
    public ProgressCallback progressCallback;

    public void setProgressCallback(ProgressCallback callback) {
        progressCallback = callback;
    }

    /** Called before the queue is edited in place: it no longer matches the list it came from. */
    public void prepareQueueChange() {
        PlayingService.queueModified = true;
    }

    /**
     * After a move or removal in the queue: position is the playing track's new index. When the
     * playing track itself was removed, the track now at its place plays.
     */
    public void onQueueChanged(int position, boolean currentRemoved) {
        PlayingService.currentIndex = Math.max(0, Math.min(position, PlayingService.playlist.size() - 1));
        if (currentRemoved && PlayingService.isPlaying && PlayingService.playlist.size() > 0)
            playTrack(PlayingService.currentIndex);
        onQueueChanged();
    }

    /** Pages, queue rows and lists follow the edited queue, which no longer matches its list. */
    public void onQueueChanged() {
        PlayingService.queueModified = true;
        if (playbackFragment != null) {
            playbackFragment.onPlaybackChanged();
            playbackFragment.refreshPage();
        }
        if (queueFragment != null)
            queueFragment.reload(false, false, false);
        refreshLists();
    }

    /** The queue panel may slide only while the playback panel is open. */
    public void onQueueResumed() {
        queuePanel.setSlidingEnabled(playBackPanel.isExpanded());
    }

    /** The queue becomes a saved playlist: its track menus may not edit it meanwhile. */
    public void beforeStateChange() {
        PlayingService.editingLocked = true;
    }

    public void afterStateChange() {
        PlayingService.editingLocked = false;
        updateMenu();
        refreshLists();
    }

    /** A new cover for a track: the pages and the colours load again. */
    public void updateCover() {
        getImageLoader(this).clearMemoryCache();
        if (playbackFragment != null)
            playbackFragment.onPlaybackChanged();
    }

    /** The activity background behind the lists: the blurred cover, or the theme's picture. */
    public void setBackgroundBitmap(Bitmap bitmap) {
        getWindow().setBackgroundDrawable(new android.graphics.drawable.BitmapDrawable(getResources(), bitmap));
    }

    public void setBackgroundResource(int resId) {
        getWindow().setBackgroundDrawableResource(resId);
    }

    // ---- local music: the library scan, audio tags, folder pictures, blur ----

    /**
     * Walks the folders and reports to the listener every audio file (by extension), CUE sheet and
     * playlist file. Folders in excludedPaths (mount aliases, system folders: see
     * MediaScanTask.getScanPaths) are skipped; with fullScan the subfolders are walked too. A track
     * not longer than skipShortTime seconds is left out. lessSec and reScan only shape what the
     * caller passes in.
     */
    public static void scanAll(String[] folders, NativeScanListener listener, boolean lessSec, String[] extensions,
                               int skipShortTime, String[] excludedPaths, boolean reScan, boolean fullScan) {
        scanFolders(folders, listener, extensions, skipShortTime, excludedPaths, fullScan, false);
    }

    /** As scanAll, but a track is read only when listener.needToProcessTrack says it is new or changed. */
    public static void scanSkipUnchanged(String[] folders, NativeScanListener listener, boolean lessSec, String[] extensions,
                                         int skipShortTime, String[] excludedPaths, boolean reScan, boolean fullScan) {
        scanFolders(folders, listener, extensions, skipShortTime, excludedPaths, fullScan, true);
    }

    private static void scanFolders(String[] folders, NativeScanListener listener, String[] extensions, int skipShortTime,
                                    String[] excludedPaths, boolean recursive, boolean skipUnchanged) {
        Set<String> excluded = new HashSet<>(Arrays.asList(excludedPaths));
        Set<String> visited = new HashSet<>();
        ArrayDeque<File> pending = new ArrayDeque<>();
        for (String folder : folders)
            pending.add(new File(folder));
        while (!pending.isEmpty()) {
            File dir = pending.poll();
            // rows keep the canonical folder, the form the folder lists and MediaStore look paths up in
            String folder = TrackFiles.canonicalPathOf(dir);
            if (excluded.contains(dir.getPath()) || !visited.add(folder))
                continue;
            File[] files = dir.listFiles();
            if (files == null)
                continue;
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                if (file.isDirectory()) {
                    if (recursive)
                        pending.add(file);
                    continue;
                }
                String lower = name.toLowerCase(Locale.US);
                if (lower.endsWith(".cue")) {
                    listener.onGetCue(folder, name);
                } else if (PlaylistParser.isM3uPlaylist(lower) || PlaylistParser.isPlsPlaylist(lower)) {
                    listener.onGetPls(folder, name);
                } else if (hasExtension(lower, extensions)) {
                    int dateAdded = (int) (file.lastModified() / 1000);
                    if (skipUnchanged && !listener.needToProcessTrack(folder, name, dateAdded))
                        continue;
                    TagEncData tags = new TagEncData();
                    boolean readable = readTagsEncoding(file.getPath(), tags, true);
                    // a file whose length can't be read is kept, whatever the limit
                    if (readable && tags.duration <= skipShortTime)
                        continue;
                    int[] numbers = readIntTags(file.getPath());
                    listener.onGetAudio(folder, name,
                            TextUtils.isEmpty(tags.title) ? TrackFiles.stripExtension(name) : tags.title,
                            orUnknown(tags.artist), orUnknown(tags.album), orUnknown(tags.genre),
                            tags.encTitle, tags.encArtist, tags.encAlbum, numbers[0], tags.duration, tags.bitrate, dateAdded);
                }
            }
        }
    }

    private static boolean hasExtension(String lowerName, String[] extensions) {
        for (String extension : extensions)
            if (lowerName.endsWith(extension))
                return true;
        return false;
    }

    private static String orUnknown(String value) {
        return TextUtils.isEmpty(value) ? "<unknown>" : value;
    }

    /** The leading number of a tag value: "3/12" gives 3, "1999-05-01" gives 1999; none gives 0. */
    private static int leadingInt(String value) {
        int end = 0;
        value = value == null ? "" : value.trim();
        while (end < value.length() && Character.isDigit(value.charAt(end)))
            end++;
        try {
            return end == 0 ? 0 : Integer.parseInt(value.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True when the file's format and tags can be read (and so written). */
    public static boolean isValidTags(String path) {
        try {
            AudioFileIO.read(new File(path));
            return true;
        } catch (Exception e) {
            AppLog.logWarning("tags: " + path + " " + e);
            return false;
        }
    }

    /** {track number, year, seconds, kbps, Hz}; what can't be read is 0. */
    public static int[] readIntTags(String path) {
        int[] numbers = new int[5];
        try {
            AudioFile file = AudioFileIO.read(new File(path));
            Tag tag = file.getTag();
            if (tag != null) {
                numbers[0] = leadingInt(tag.getFirst(FieldKey.TRACK));
                numbers[1] = leadingInt(tag.getFirst(FieldKey.YEAR));
            }
            AudioHeader header = file.getAudioHeader();
            numbers[2] = header.getTrackLength();
            numbers[3] = (int) header.getBitRateAsNumber();
            numbers[4] = header.getSampleRateAsNumber();
        } catch (Exception e) {
            AppLog.logWarning("tags: " + path + " " + e);
        }
        return numbers;
    }

    /**
     * Fills title, artist, album, genre, comment, seconds and kbps. With convertEncoding, a title,
     * artist or album stored as ISO-8859-1 (ID3v1, or an ID3v2 frame in that encoding) gets flag 2,
     * so TagEncData can re-decode its bytes with the user's charset. False when the file can't be
     * read.
     */
    public static boolean readTagsEncoding(String path, TagEncData data, boolean convertEncoding) {
        try {
            AudioFile file = AudioFileIO.read(new File(path));
            Tag tag = file.getTag();
            if (tag != null) {
                data.title = tag.getFirst(FieldKey.TITLE);
                data.artist = tag.getFirst(FieldKey.ARTIST);
                data.album = tag.getFirst(FieldKey.ALBUM);
                data.genre = tag.getFirst(FieldKey.GENRE);
                data.comment = tag.getFirst(FieldKey.COMMENT);
            }
            AudioHeader header = file.getAudioHeader();
            data.duration = header.getTrackLength();
            data.bitrate = (int) header.getBitRateAsNumber();
            if (convertEncoding && file instanceof MP3File) {
                MP3File mp3 = (MP3File) file;
                if (mp3.hasID3v2Tag()) {
                    AbstractID3v2Tag v2 = mp3.getID3v2Tag();
                    data.encTitle = latin1Flag(v2, FieldKey.TITLE);
                    data.encArtist = latin1Flag(v2, FieldKey.ARTIST);
                    data.encAlbum = latin1Flag(v2, FieldKey.ALBUM);
                } else if (mp3.hasID3v1Tag()) {
                    data.encTitle = data.encArtist = data.encAlbum = 2;
                }
            }
            return true;
        } catch (Exception e) {
            AppLog.logWarning("tags: " + path + " " + e);
            return false;
        }
    }

    private static int latin1Flag(AbstractID3v2Tag tag, FieldKey key) {
        TagField field = tag.getFirstField(key);
        return field instanceof AbstractID3v2Frame
                && ((AbstractID3v2Frame) field).getBody().getTextEncoding() == TextEncoding.ISO_8859_1 ? 2 : 0;
    }

    /** Writes the text tags (an empty one is removed) and year and track number (0 removes them). */
    public static boolean writeTags(String path, String title, String artist, String album, String genre,
                                    String comment, int year, int track) {
        try {
            AudioFile file = AudioFileIO.read(new File(path));
            Tag tag = file.getTagOrCreateAndSetDefault();
            setTag(tag, FieldKey.TITLE, title);
            setTag(tag, FieldKey.ARTIST, artist);
            setTag(tag, FieldKey.ALBUM, album);
            setTag(tag, FieldKey.GENRE, genre);
            setTag(tag, FieldKey.COMMENT, comment);
            setTag(tag, FieldKey.YEAR, year == 0 ? null : String.valueOf(year));
            setTag(tag, FieldKey.TRACK, track == 0 ? null : String.valueOf(track));
            file.commit();
            return true;
        } catch (Exception e) {
            AppLog.logError(e);
            return false;
        }
    }

    /**
     * Tags a downloaded file with its title and artist; the album holds the track's owner_id key.
     * The file is the download's ".tmp", so its format is told from its content.
     */
    public static boolean writeTitleArtist(String path, String title, String artist, String albumId) {
        try {
            AudioFile file = AudioFileIO.readMagic(new File(path));
            Tag tag = file.getTagOrCreateAndSetDefault();
            setTag(tag, FieldKey.TITLE, title);
            setTag(tag, FieldKey.ARTIST, artist);
            setTag(tag, FieldKey.ALBUM, albumId);
            file.commit();
            return true;
        } catch (Exception e) {
            AppLog.logError(e);
            return false;
        }
    }

    private static void setTag(Tag tag, FieldKey key, String value) throws Exception {
        if (TextUtils.isEmpty(value))
            tag.deleteField(key);
        else
            tag.setField(key, value);
    }

    public static boolean writeTextFile(String text, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            AppLog.logWarning("write " + file + " " + e);
            return false;
        }
    }

    /** Blurs the bitmap in place: a box blur of the radius, across the rows, then down the columns. */
    public static void fastBlur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (radius < 1 || width == 0 || height == 0)
            return;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, width, height, radius, 1, width);
        boxBlur(pixels, height, width, radius, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Averages each pixel over radius on both sides along lines of length; step moves along a line. */
    private static void boxBlur(int[] pixels, int length, int lines, int radius, int step, int lineStep) {
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < length; i++)
                line[i] = pixels[base + i * step];
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius), to = Math.min(length - 1, i + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int j = from; j <= to; j++) {
                    int c = line[j];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int n = to - from + 1;
                pixels[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        justCreated = true;
        super.onCreate(savedInstanceState);
        daysSinceFirstOpened();
        checkMarketingDialogs();
        licenseChecker = new LicenseChecker(this, "ru.landaria.player_unlocker", this);
        licenseChecker.checkLicense();
        if (savedInstanceState == null && !hasWriteStoragePermission())
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 147);
    }

    // ---- licence and ads: the unlocker app is asked; no answer or an error leaves the trial ----

    /** The trial's length in days from the first open (RememberBuyDialog tells 7). */
    static final int TRIAL_DAYS = 7;
    private LicenseChecker licenseChecker;
    public AdView adView;
    public ViewGroup bannerContainer;
    public boolean adEnabled = true;

    @Override
    public void onError(int code) {
        AppLog.logInfo("unlocker license error " + code);
        if (!isActivityGone())
            onLicenseResolved(ResolvedLicense.Locked, true);
    }

    @Override
    public void onErrorMessage(int code, String message) {
        onError(code);
    }

    /** Locked: the ad banner loads, and once the trial is over the trial-over BuyDialog shows. */
    @Override
    public void onLicenseResolved(ResolvedLicense license, boolean checkedNow) {
        super.onLicenseResolved(license, checkedNow);
        if (license != ResolvedLicense.Locked) {
            if (bannerView != null)
                bannerContainer.removeView(bannerView);
            bannerView = null;
            return;
        }
        if (adEnabled && adView == null) {
            bannerContainer = (ViewGroup) findViewById(R.id.relativeContainer);
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdListener(new MainActivity$27(this));
            adView.loadAd(new AdRequest.Builder().build());
        }
        if (daysSinceFirstOpened() >= TRIAL_DAYS)
            BuyDialog.newInstance(true, null, "trialOver").showSafely(getSupportFragmentManager(), BuyDialog.class.getSimpleName());
    }

    /** No ad loaded: the app's own premium banner, which opens the BuyDialog, takes its place. */
    void showFallbackBanner() {
        bannerView = getLayoutInflater().inflate(R.layout.menu_trial, bannerContainer, false);
        MenuFragment.bindBannerClick(bannerView, getSupportFragmentManager(), "list");
        addBanner(this, bannerView, getBannerLayoutParams());
    }

    RelativeLayout.LayoutParams getBannerLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.admob_banner_height));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return params;
    }

    static void addBanner(MainActivity activity, View banner, ViewGroup.LayoutParams params) {
        activity.bannerContainer.addView(banner, params);
    }

    /** Promo dialogs: fetched from the server at most once a day, otherwise read from the saved copy. */
    void checkMarketingDialogs() {
        SharedPreferences preferences = App.getPreferences();
        if (preferences.getLong("check_dialog_last_time", 0) + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis())
            new MainActivity$28(this, preferences, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new MainActivity$29(this, preferences).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Shows the first promo dialog that was not dismissed and whose conditions hold. */
    static void showMarketingDialogs(MainActivity activity, ArrayList<LandariaDialogData> dialogs) {
        Set<Integer> dismissed = LandariaDialogActivity.getDismissedIds();
        boolean trial = App.getInstance().license != ResolvedLicense.Unlocked;
        for (LandariaDialogData dialog : dialogs) {
            if (!dismissed.contains(dialog.dialogId) && dialog.shouldShow(activity, daysSinceFirstOpened(), trial)) {
                activity.startActivity(new Intent(activity, LandariaDialogActivity.class).putExtra("icon", dialog));
                return;
            }
        }
        activity.showNoMarketingDialogs();
    }

    /** No promo dialog is due. */
    void showNoMarketingDialogs() {
        AppLog.logInfo("no marketing dialogs to show");
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            playbackFragment = PlaybackFragment.newInstance();
            queueFragment = new QueueFragment();
            fm.beginTransaction()
                    .add(R.id.fragmentMenu, menuFragment, "menuFragment")
                    .add(R.id.fragmentPlayback, playbackFragment, "playbackFragment")
                    .add(R.id.fragmentQueue, queueFragment, "queueFragment")
                    .commit();
        } else {
            playbackFragment = (PlaybackFragment) fm.findFragmentByTag("playbackFragment");
            queueFragment = (QueueFragment) fm.findFragmentByTag("queueFragment");
        }
        playBackPanel = (SlidingUpPanelLayout) findViewById(R.id.slidingPanel);
        queuePanel = (SlidingUpPanelLayout) findViewById(R.id.queuePanel);
        queuePanel.setSlidingEnabled(false);
        listContainer = findViewById(R.id.content);
        hintBubble = Toast.makeText(this, R.string.hint_long_click, Toast.LENGTH_LONG);
        hintsSuppressed = App.getPreferences().getBoolean("wasClicked", false);

        IntentFilter showCaseFilter = new IntentFilter("ru.landaria.player.action.FAKE_PROGRESS");
        showCaseFilter.addAction("ru.landaria.player.action.FAKE_TRACKS");
        showCaseFilter.addAction("ru.landaria.player.action.FAKE_AMODE");
        showCaseFilter.addAction("ru.landaria.player.action.SHOW_CASE_FINISHED");
        LocalBroadcastManager.getInstance(this).registerReceiver(showCaseReceiver, showCaseFilter);
        playBackPanel.setPanelSlideListener(new MainActivity$33(this));
        queuePanel.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelExpanded(View panel) {
                refreshQueueLayout();
            }

            @Override
            public void onPanelCollapsed(View panel) {
                refreshQueueLayout();
            }
        });

        if (savedInstanceState == null && !openIntentItem(getIntent()))
            openLastList();
        if (savedInstanceState == null) {
            playSaved(getIntent());
            viewDownloads(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openIntentItem(intent);
        playSaved(intent);
        viewDownloads(intent);
    }

    /** The download notification ("view_downloads") shows the queue and its progress. */
    private void viewDownloads(Intent intent) {
        if (intent != null && "view_downloads".equals(intent.getAction()))
            new DownloadingDialog().show(getSupportFragmentManager(), "DownloadingDialog");
    }

    /** A finished download's notification ("…action.play_saved", extra track) plays the saved track. */
    private void playSaved(Intent intent) {
        if (intent == null || !"ru.landaria.player.action.play_saved".equals(intent.getAction()))
            return;
        Audio track = intent.getParcelableExtra("track");
        if (track == null)
            return;
        ArrayList list = new ArrayList();
        list.add(track);
        setPlayingList(list, 0, false, PlayingService.state, false, true);
    }

    /** A menu item sent from another screen ("…action.menu_item", extra itemId) is opened here. */
    private boolean openIntentItem(Intent intent) {
        if (intent == null || !"ru.landaria.player.action.menu_item".equals(intent.getAction()))
            return false;
        int itemId = intent.getIntExtra("itemId", 0);
        if (itemId == 0)
            return false;
        menuFragment.openMenuItem(itemId, false);
        return true;
    }

    /** Opens the current list of the section the user was in last; MenuFragment does it once its menus are built. */
    private void openLastList() {
        ListSection section = ListSection.loadCurrent();
        int itemId = section == ListSection.VK ? R.id.menuVkCurrent
                : section == ListSection.DROPBOX ? R.id.menuDropboxCurrent : R.id.menuCurrent;
        menuFragment.openMenuItem(itemId, true);
    }

    /** The fragment for a saved VK or Dropbox list (the current list of that section). */
    public Fragment createCurrentFragment(AbsStateData state) {
        ItemList list = state.list;
        if (state instanceof VkStateData) {
            VkStateData vkState = (VkStateData) state;
            if (list == ItemList.MyMusicVk)
                return MyMusicHostFragment.newInstance(vkState);
            if (list == ItemList.SearchVk)
                return SearchVkFragment.newInstance(vkState);
            return TracksVkFragment.newInstance(vkState);
        }
        if (state instanceof DropboxStateData) {
            DropboxStateData dropboxState = (DropboxStateData) state;
            if (list == ItemList.DropboxFolders)
                return DropboxFoldersFragment.newInstance(dropboxState);
            if (list == ItemList.DropboxPlaylist)
                return new DropboxPlaylistFragment();
            return DropboxSavedFragment.newInstance(dropboxState);
        }
        PhoneStateData phoneState = (PhoneStateData) state;
        return list == ItemList.Folders ? FoldersFragment.newInstance(phoneState)
                : TracksLocalFragment.newInstance(phoneState);
    }

    /** List refreshes asked for in the next millis are skipped while a new list fragment comes in. */
    public void postponeUpdates(int millis) {
        updatesPostponedUntil = SystemClock.uptimeMillis() + millis;
    }

    public boolean areUpdatesPostponed() {
        return SystemClock.uptimeMillis() < updatesPostponedUntil;
    }

    /** The list on screen, also one a list opened in its place (BaseFragment.replaceFragment gives no tag). */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content);
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack, boolean animate, boolean closeMenu) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate && !powerSaving)
            transaction.setCustomAnimations(R.anim.list_fade_in, 0);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.replace(R.id.content, fragment).commitAllowingStateLoss();
        if (closeMenu)
            closeMenu(true);
    }

    /** Swaps the list at once, without animation, and shows it. */
    public void replaceFragmentImmediately(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .commitNowAllowingStateLoss();
        closeMenu(false);
    }

    /**
     * Reloads the list on screen, unless a new one is just coming in: a list reloads its data when
     * disabled (onRefresh tells it the storage is gone).
     */
    public void refreshLists() {
        if (listCallback != null && !areUpdatesPostponed())
            listCallback.setEnabled(false);
    }

    /** A finished library scan shows its tracks, before any follow-up scan starts. */
    @Override
    protected void onTaskFinished(WorkerThread task) {
        refreshLists();
        super.onTaskFinished(task);
    }

    @Override
    public void refreshCurrentFragment() {
        refreshLists();
    }

    /** A finished download reloads the lists, which may show the new file. */
    @Override
    protected void registerMainReceivers(MultipleBroadcastReceiver receiver) {
        super.registerMainReceivers(receiver);
        receiver.addHandler(new MainActivity$16(this), "ru.landaria.player.action.downloaded");
        // The player's broadcasts: playing state, stream info, track or queue change, new covers.
        receiver.addHandler(new MainActivity$7(this), "ru.landaria.player.action.play")
                .addHandler(new MainActivity$9(this), "ru.landaria.player.action.TrackBuffered")
                .addHandler(new MainActivity$8(this), "ru.landaria.player.action.TrackChanged")
                .addHandler(new MainActivity$10(this), "ru.landaria.player.action.reload_image");
        // The loop and shuffle buttons follow the service's modes.
        receiver.addHandler(new IntentHandler() {
            @Override
            public void handleIntent(Intent intent) {
                if (playbackFragment != null)
                    playbackFragment.refreshLoopButton();
            }
        }, "ru.landaria.player.action.loop").addHandler(new IntentHandler() {
            @Override
            public void handleIntent(Intent intent) {
                if (playbackFragment != null)
                    playbackFragment.refreshShuffle();
            }
        }, "ru.landaria.player.action.shuffle");
    }

    // ---- local music: the playing list, track actions, the list host ----

    public void setPlayingList(ArrayList list, int index, boolean sameList, AbsStateData state, boolean save, boolean play) {
        setPlayingList(list, index, sameList, state, save, play, 0);
    }

    /**
     * Makes list the playing queue with index current. sameList marks an edit of the queue already
     * playing (the order of shuffle is kept then); save stores state as the current list; play
     * starts the track at index, else it is ready to start at startSeconds.
     */
    public void setPlayingList(ArrayList list, int index, boolean sameList, AbsStateData state, boolean save,
                               boolean play, int startSeconds) {
        if (sameList) {
            PlayingService.playlist = new ArrayList(list);
            PlayingService.currentIndex = index;
        } else {
            PlayingService.setPlaylist(list, index);
        }
        PlayingService.state = state;
        // the playback pages follow the new queue
        if (playbackFragment != null)
            playbackFragment.onPlaybackChanged();
        if (save && state != null)
            state.save(true);
        App.getPreferences().edit().putInt("index_track", index).putInt("Landaria.CurTime", startSeconds).apply();
        PlayingService service = PlayingService.getInstance();
        if (play) {
            PlayingService.isPlaying = true;
            if (service != null)
                service.playTrack(index, startSeconds, true);
            else
                startServiceAction("ru.landaria.player.action.Instantly.Play");
        } else if (!sameList) {
            PlayingService.forceReload = true;
        }
    }

    public void playAt(int index) {
        setPlayingList(PlayingService.playlist, index, true, PlayingService.state, false, true);
    }

    /** The tracks go right after the current one. */
    public void playNext(ArrayList tracks) {
        int at = PlayingService.playlist.isEmpty() ? 0 : PlayingService.currentIndex + 1;
        PlayingService.playlist.addAll(at, tracks);
        PlayingService.queueModified = true;
        ToastUtils.showShortRes(R.string.play_next);
    }

    /** The tracks go to the end of the queue. */
    public void playLater(ArrayList tracks) {
        PlayingService.playlist.addAll(tracks);
        PlayingService.queueModified = true;
        ToastUtils.showShortRes(R.string.play_later);
    }

    /** A track's tags changed: the lists and the player show the new ones. */
    public void onAudioChanged() {
        refreshLists();
        startServiceAction("ru.landaria.player.action.reload_image");
    }

    /** The list of playlists changed (a playlist was made or filled). */
    public void refreshList() {
        refreshLists();
        if (menuFragment != null)
            menuFragment.updateCountPanel();
    }

    /**
     * The tracks whose artist or title holds the query, ignoring case; a blank query gives the
     * list itself.
     */
    public static ArrayList filterBySearch(ArrayList tracks, String query) {
        query = query == null ? "" : query.toLowerCase().trim();
        if (query.isEmpty())
            return tracks;
        ArrayList found = new ArrayList();
        for (Object item : tracks) {
            Audio audio = (Audio) item;
            if ((audio.getArtist() != null && audio.getArtist().toLowerCase().contains(query))
                    || (audio.getTitle() != null && audio.getTitle().toLowerCase().contains(query)))
                found.add(audio);
        }
        return found;
    }

    /**
     * The cached file of a VK or Dropbox track was deleted: the lists show it uncached again, and
     * the playing track at that index is reloaded from its source.
     */
    public void onTrackCacheDeleted(int index, ListSection section, boolean fromPlayback) {
        refreshLists();
        if (fromPlayback && index == PlayingService.currentIndex)
            startServiceAction("ru.landaria.player.action.reload_track");
    }

    /**
     * Makes the file the phone's ringtone: a MediaStore row that holds it is marked as a ringtone
     * and set as the default; without one, PlayerUtils adds the row. Without the right to change
     * system settings, their screen opens instead.
     */
    public void setAsRingtone(Audio audio) {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
            return;
        }
        ContentResolver resolver = getContentResolver();
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        Uri uri = null;
        Cursor cursor = resolver.query(media, new String[]{MediaStore.Audio.Media._ID}, "_data = ?",
                new String[]{audio.getPath()}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(media, cursor.getLong(0));
                resolver.update(uri, values, null, null);
            }
            cursor.close();
        }
        if (uri == null) {
            PlayerUtils.setAsRingtone(audio);
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
        ToastUtils.showShort(audio.getTitle() + " " + getString(R.string.was_set_as_ringtone));
    }

    /** A list fragment changed what its toolbar shows. */
    public void updateListFragment(AbsListFragment fragment, boolean menuChanged, boolean visible) {
        if (menuChanged && visible)
            supportInvalidateOptionsMenu();
    }

    /** A new list comes in: the keyboard of the old one's search goes. */
    public void prepareNewListFragment() {
        hideKeyboard();
    }

    /** The height of a header above the lists (the tabs of VK's "my music"), 0 without one. */
    public void setHeaderOffset(int offset) {
        headerOffset = offset;
    }

    public boolean hasHeaderOffset() {
        return headerOffset > 0;
    }

    public int getHeaderOffset() {
        return headerOffset;
    }

    public void setListCallback(ListCallback callback) {
        listCallback = callback;
    }

    public void setReadiness(Readiness readiness) {
        this.readiness = readiness;
    }

    /** The VK music host, while shown: whether its pages' lists may be selected and edited. */
    public Selectable selectable;
    public ReadOnlyCheck readOnlyCheck;

    public void setSelectable(Selectable selectable) {
        this.selectable = selectable;
    }

    public void setReadOnlyCheck(ReadOnlyCheck readOnlyCheck) {
        this.readOnlyCheck = readOnlyCheck;
    }

    @Override
    public void attachListener(ColorFilterListener listener) {
        colorFilterListeners.add(listener);
    }

    @Override
    public void detachListener(ColorFilterListener listener) {
        colorFilterListeners.remove(listener);
    }

    @Override
    public void onThemeSelected(ThemeData theme) {
        applyTheme(theme);
    }

    /** A paid skin is applied only after its licence check. */
    @Override
    public void purchaseTheme(ThemeData theme) {
        handler.post(new MainActivity$21(this, theme));
    }

    /** An installed plugin brings its section into the side menu. */
    @Override
    public void onInstalledPluginSelected() {
        menuFragment.rebuildMenu();
    }

    /** The tutorial of the start-up list begins with a pull-to-refresh progress it ends itself. */
    @Override
    public void showShowCaseDialog(ShowCaseDialog.ShowCaseMode mode, int currentToolbarItemCount, boolean hasSearchView) {
        if (!fakeProgressShown && (mode == ShowCaseDialog.ShowCaseMode.StartUpList
                || mode == ShowCaseDialog.ShowCaseMode.StartUpListAndDrag)) {
            fakeProgressShown = true;
            setRefreshing(true);
        }
        super.showShowCaseDialog(mode, currentToolbarItemCount, hasSearchView);
    }

    // What the playback panel's listener (MainActivity$33) reads and calls.
    public float lastSlideOffset;
    public boolean statusBarLightOpen;
    public boolean statusBarLightClosed;
    /** A track page the playback pager is still bringing in; null when there is none. */
    public Future<?> pendingPage;

    /** The opening panel shows the current track's page. */
    public void showDefaultPage() {
        if (playbackFragment != null)
            playbackFragment.refreshPage();
    }

    /** The opening panel waits for the pending page: the pager takes it once it comes. */
    public void showPlayerPage() {
        if (playbackFragment != null)
            playbackFragment.markPageChanged();
    }

    public void hideQueue() {
        queuePanel.collapse();
    }

    /** The open queue panel shows the queue's rows; closed, it drops them. */
    public void refreshQueueLayout() {
        queueFragment.setScrollListenerEnabled(queuePanel.isExpanded());
        if (queuePanel.isExpanded())
            queueFragment.initializeListView();
    }

    /** The side menu can be dragged out only while the playback panel is closed (offset 1). */
    public void updateSlideOffset(float offset) {
        slidingMenu.setSlidingEnabled(offset == 1);
    }

    /** The closed panel gives the toolbar back to the list. */
    public void updateActionBar() {
        supportInvalidateOptionsMenu();
    }

    public int getBannerHeight() {
        return bannerView == null ? 0 : bannerView.getHeight();
    }

    /** Back on screen: the player missed the service's broadcasts while it was away. */
    @Override
    public void onStart() {
        super.onStart();
        handler.post(new MainActivity$37(this));
    }

    /** The pages and buttons follow the track and state the service has now. */
    public void updatePlaybackState() {
        if (playbackFragment != null)
            playbackFragment.scrollToTrack(PlayingService.currentIndex);
    }

    @Override
    public void onStop() {
        super.onStop();
        justCreated = false;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showCaseReceiver);
        super.onDestroy();
    }
}
