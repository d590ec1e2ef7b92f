package ru.landaria.player.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.landaria.player.Activities.LockScreenActivity;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioCue;
import ru.landaria.player.Datas.TagEncData;
import ru.landaria.player.Datas.enums.Loop;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.BassPlayer;
import ru.landaria.player.Helpers.GaplessChannel;
import ru.landaria.player.Helpers.PlaybackControl;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlayerListener;
import ru.landaria.player.Helpers.PlayingStateListener;
import ru.landaria.player.Helpers.WearManager;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.CoverDownloadTask;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.TrackFiles;

/**
 * Plays the current list. Its state is static so that lists, widgets and the notification read it
 * directly; the parts it is made of (focus, calls, notification, widgets, broadcasts, lock screen,
 * scrobbling, shake, watch) are joined here.
 */
public class PlayingService extends Service implements PlayerListener {

    /**
     * The player, its effect chain and the current channel's stream info.
     */
    public static final BassPlayer bassPlayer = new BassPlayer();
    /**
     * Told by the equalizer when the playback speed changes; null while nobody listens.
     */
    public static EffectListener effectListener;
    /**
     * The list being played and the index of the current track in it.
     */
    public static ArrayList playlist = new ArrayList();
    public static int currentIndex;
    /**
     * What the list is (section, kind and title), as saved by the list screens; the saved current
     * list from the start, as the screens read it before the service is created.
     */
    public static AbsStateData state = AbsStateData.loadCurrent();
    public static boolean isPlaying;
    public static Loop currentLoop = Loop.No;
    public static boolean shuffleEnabled;
    /**
     * Set once the list was edited in the queue, so it no longer matches what state describes.
     */
    public static boolean queueModified;
    /**
     * Set by a list screen before it starts a track: the track is restarted even if it is the
     * current one.
     */
    public static boolean forceReload;
    /**
     * Set while the list being played may not be edited from the track menus.
     */
    public static boolean editingLocked;
    /**
     * Lets a forward seek past the end go on into the track end instead of skipping to the next.
     */
    public static boolean seekPastEnd;
    /**
     * True while the service holds the audio focus.
     */
    public static boolean handleAudioFocus;
    public static boolean isForeground;
    public static boolean bufferTracks;
    public static int albumArtSize;
    public static int maxBitmapWidth;
    /**
     * 519815 means no limit: otherwise playback stops once this many tracks have ended.
     */
    public static int sleepTrackLimit = 519815;
    public static int sleepTrackCounter;
    public static PlayingService instance;
    /**
     * Told when the menu sections shown change, so the watch shows the same; null while the
     * service is not running.
     */
    public static WearManager menuItemsListener;

    private static ArrayList shuffleOrder = new ArrayList();
    private static final int[] LOOP_TITLES = {R.string.loop_1_title, R.string.loop_2_title,
            R.string.loop_3_title, R.string.loop_4_title, R.string.loop_5_title};

    final ServiceHandler handler = new ServiceHandler(this);
    volatile boolean isPrepared;
    volatile TrackPlaybackTask playbackTask;
    volatile String nextTrackError;
    boolean foregroundRequested;
    Bitmap currentAlbumBitmap;
    boolean pauseOnCall;
    boolean needResume;
    boolean trackQuality;
    private boolean destroyed;
    private boolean crossfadeOnChange;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AudioManager audioManager;
    private AudioFocusHandler focusHandler;
    private CallStateListener callStateListener;
    private CompositeListener listeners;
    private NotificationBuilder notificationBuilder;
    private WidgetUpdater widgetUpdater;
    private RemoteControlManager remoteControl;
    private ScrobbleNotifier scrobbleNotifier;
    private ShakeDetector shakeDetector;
    private WearManager wearManager;

    /**
     * When the screen goes off during playback, the in-app lock screen opens if the setting says so.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlaying && App.getPreferences().getBoolean("lockscreen", true))
                startActivity(new Intent(context, LockScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    };

    private final Runnable nextOnShake = new Runnable() {
        @Override
        public void run() {
            next();
        }
    };

    public static PlayingService getInstance() {
        return instance;
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static Audio getCurrentAudio() {
        return currentIndex < playlist.size() && currentIndex >= 0 ? (Audio) playlist.get(currentIndex) : null;
    }

    public static void setPlaylist(ArrayList list, int index) {
        playlist = new ArrayList(list);
        currentIndex = index;
        queueModified = false;
        makeShuffleOrder();
    }

    public static int indexOfCurrent(ArrayList list) {
        Audio audio = getCurrentAudio();
        return audio == null ? -1 : list.indexOf(audio);
    }

    /**
     * The cue start of the current track in seconds: positions of its channel count from the
     * start of the shared file.
     */
    public static int getStartOffset() {
        Audio audio = getCurrentAudio();
        return audio instanceof AudioCue ? ((AudioCue) audio).getTimeStart() : 0;
    }

    public static void seekTo(int seconds) {
        bassPlayer.seekFaded(seconds);
    }

    public static void setLoop(Loop loop) {
        currentLoop = loop;
        App.getPreferences().edit().putInt("loop_mode", loop.ordinal()).apply();
        if (instance != null)
            instance.listeners.onLoopChanged(loop);
    }

    public static void setSleepTrackLimit(int tracks) {
        sleepTrackLimit = tracks;
        sleepTrackCounter = 0;
    }

    public static boolean isOnline() {
        return PlayerUtils.isNetworkAvailable();
    }

    /**
     * A cover is searched once per track: the cover record (PlayerDatabase.hasImage) holds a found
     * cover or the "no_media" of a search that found none, and CoverDownloadTask limits the
     * searches running at once.
     */
    public static boolean isCoverDownloadAllowed(Audio audio) {
        return audio != null && isOnline() && CoverDownloadTask.canDownload(audio)
                && !PlayerDatabase.getInstance().hasImage(PlayerDatabase.getImageKey(audio));
    }

    public static boolean supportsLockscreen(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * The index that follows the current one in play order (the shuffled order while shuffle is
     * on), wrapping at the end.
     */
    public static int getNextPosition() {
        return stepFrom(currentIndex, 1);
    }

    private static int stepFrom(int index, int step) {
        int size = playlist.size();
        if (size == 0)
            return 0;
        if (!shuffleEnabled || shuffleOrder.size() != size)
            return (index + step + size) % size;
        int at = shuffleOrder.indexOf(index);
        return (Integer) shuffleOrder.get((at + step + size) % size);
    }

    private static void makeShuffleOrder() {
        shuffleOrder = new ArrayList();
        for (int i = 0; i < playlist.size(); i++)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Font 0 to 3 is default, sans serif, serif and monospace, as in the style settings.
     */
    public static CharSequence styleText(boolean bold, boolean italic, int font, String text) {
        return formatInfo(bold, italic, false, text, font);
    }

    public static CharSequence formatInfo(boolean bold, boolean italic, boolean underline, String text) {
        return formatInfo(bold, italic, underline, text, 0);
    }

    private static CharSequence formatInfo(boolean bold, boolean italic, boolean underline, String text, int font) {
        if (text == null)
            return null;
        SpannableString spannable = new SpannableString(text);
        int length = text.length();
        int style = bold ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD) : (italic ? Typeface.ITALIC : Typeface.NORMAL);
        if (style != Typeface.NORMAL)
            spannable.setSpan(new StyleSpan(style), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (underline)
            spannable.setSpan(new UnderlineSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String family = font == 1 ? "sans-serif" : font == 2 ? "serif" : font == 3 ? "monospace" : null;
        if (family != null)
            spannable.setSpan(new TypefaceSpan(family), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    // ---- the service ----

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // nothing plays yet, whatever a caller set before starting the service (a tapped row sets
        // isPlaying), so its play action starts the track
        isPlaying = false;
        App.initBass(this);
        SharedPreferences prefs = App.getPreferences();
        if (state == null)
            state = AbsStateData.loadCurrent();
        currentLoop = Loop.ofIndex(prefs.getInt("loop_mode", Loop.No.ordinal()));
        shuffleEnabled = prefs.getBoolean("shuffle_mode", false);
        albumArtSize = prefs.getInt("coversize", 600);
        maxBitmapWidth = getResources().getDisplayMetrics().widthPixels;
        applySettings(prefs);
        bassPlayer.setListener(this);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        focusHandler = new AudioFocusHandler(this);
        callStateListener = new CallStateListener(this);
        try {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            AppLog.logError(e);
        }

        notificationBuilder = new NotificationBuilder(this, prefs);
        widgetUpdater = new WidgetUpdater(this, prefs);
        remoteControl = new RemoteControlManager(this, prefs, audioManager);
        scrobbleNotifier = new ScrobbleNotifier(this, prefs);
        wearManager = new WearManager(this);
        wearManager.notificationsEnabled = prefs.getBoolean("translatelockscreen", true);
        wearManager.setPlaybackController(wearController);
        menuItemsListener = wearManager;
        listeners = new CompositeListener(notificationBuilder, new BitmapWidgetListener(widgetUpdater),
                new PlayerBroadcaster(this), remoteControl, scrobbleNotifier, wearManager);
        shakeDetector = new ShakeDetector(this, prefs);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Reads the playback settings: crossfade on track change and its length, gapless playback,
     * fading on pause, buffering of streamed tracks, pausing on calls.
     */
    private void applySettings(SharedPreferences prefs) {
        crossfadeOnChange = prefs.getBoolean("crossfadeonchange", true);
        bassPlayer.pendingFadeChannel = prefs.getInt("crossfadelength", 1000);
        bassPlayer.gaplessEnabled = prefs.getBoolean("gapless", false);
        bassPlayer.fadeOnPause = prefs.getBoolean("fadeonpause", true);
        bufferTracks = prefs.getBoolean("buffertracks", false);
        pauseOnCall = prefs.getBoolean("pauseoncall", true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action == null)
            return START_STICKY;
        AppLog.logInfo("service: action = " + action);
        SharedPreferences prefs = App.getPreferences();
        switch (action) {
            case "ru.landaria.player.action.play":
                togglePlayback();
                break;
            case "ru.landaria.player.action.Instantly.Play":
                if (!isPlaying)
                    togglePlayback();
                break;
            case "ru.landaria.player.action.pause":
            case "ru.landaria.player.action.Instantly.Pause":
                if (isPlaying)
                    togglePlayback();
                break;
            case "ru.landaria.player.action.next":
                next();
                break;
            case "ru.landaria.player.action.previous":
                previous();
                break;
            case "ru.landaria.player.action.close":
            case "ru.landaria.player.action.sleep":
                close();
                break;
            case "ru.landaria.player.action.loop":
                setLoop(currentLoop.next());
                if (intent.getBooleanExtra("ru.landaria.player.extra.display_loop_toast", false))
                    Toast.makeText(this, LOOP_TITLES[currentLoop.ordinal()], Toast.LENGTH_SHORT).show();
                break;
            case "ru.landaria.player.action.shuffle":
                shuffleEnabled = !shuffleEnabled;
                makeShuffleOrder();
                prefs.edit().putBoolean("shuffle_mode", shuffleEnabled).apply();
                listeners.onShuffleChanged(shuffleEnabled);
                break;
            case "ru.landaria.player.action.update_widget":
                widgetUpdater.updateWidgets(null, playlist.size(), currentIndex, null, true);
                break;
            case "ru.landaria.player.action.widget_pref_change":
                widgetUpdater.refreshWidgetSettings(intent.getStringExtra("wname"));
                break;
            case "ru.landaria.player.action.Notif_prefChanged":
                notificationBuilder.loadPreferences(prefs);
                if (getCurrentAudio() != null)
                    notificationBuilder.onTrackStarted(getCurrentAudio(), currentIndex, isPlaying, playlist.size(), currentAlbumBitmap);
                break;
            case "ru.landaria.player.action.reload_image":
                notifyTrackChanged(false);
                break;
            case "ru.landaria.player.action.reload_track":
                if (getCurrentAudio() != null)
                    playTrack(currentIndex, bassPlayer.getPlayedTime(), false);
                break;
            case "ru.landaria.player.action.SettingsChanged":
                applySettings(prefs);
                if ("crossfadelength".equals(intent.getStringExtra("Landaria.Key")))
                    bassPlayer.pendingFadeChannel = intent.getIntExtra("Landaria.SettingsValueint", 1000);
                scrobbleNotifier.setScrobbleEnabled(prefs.getBoolean("scrobble", false));
                remoteControl.setTranslateLockScreen(prefs.getBoolean("translatelockscreen", true));
                wearManager.notificationsEnabled = prefs.getBoolean("translatelockscreen", true);
                shakeDetector.update(prefs.getBoolean("sensor", false), nextOnShake, isPlaying);
                break;
            case "ru.landaria.player.action.Wear_request":
                wearManager.sendInitialState(false);
                break;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        saveCurrent();
        isPlaying = false;
        if (playbackTask != null)
            playbackTask.cancel();
        executor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        shakeDetector.stop();
        unregisterReceiver(screenOffReceiver);
        abandonFocus();
        try {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (SecurityException e) {
            AppLog.logError(e);
        }
        bassPlayer.release(false);
        bassPlayer.setListener(null);
        listeners.onPlaybackStopped();
        stopForeground(true);
        isForeground = false;
        menuItemsListener = null;
        instance = null;
        super.onDestroy();
    }

    boolean isDestroyed() {
        return destroyed;
    }

    // ---- playback ----

    /**
     * Starts the track at index: its channel is built by a TrackPlaybackTask, which then reports
     * through the handler (666 when it is prepared).
     */
    public void playTrack(int index, int startSeconds, boolean fade) {
        if (index < 0 || index >= playlist.size())
            return;
        forceReload = false;
        currentIndex = index;
        isPrepared = false;
        synchronized (this) {
            if (playbackTask != null)
                playbackTask.cancel();
            playbackTask = new TrackPlaybackTask(this, startSeconds, (Audio) playlist.get(index),
                    fade && crossfadeOnChange, false);
            executor.execute(playbackTask);
        }
        notifyTrackChanged(true);
    }

    public void togglePlayback() {
        if (isPlaying) {
            isPlaying = false;
            bassPlayer.pause(true);
            saveCurrent();
            listeners.dispatchPlay(false, getCurrentAudio(), isPrepared);
            shakeDetector.stop();
        } else {
            if (getCurrentAudio() == null)
                return;
            requestFocus();
            isPlaying = true;
            SharedPreferences prefs = App.getPreferences();
            if (bassPlayer.getCurrentChannel() == null || forceReload)
                playTrack(currentIndex, prefs.getInt("index_track", -1) == currentIndex && !forceReload
                        ? prefs.getInt("Landaria.CurTime", 0) : 0, false);
            else
                bassPlayer.play(true);
            listeners.dispatchPlay(true, getCurrentAudio(), isPrepared);
            shakeDetector.start(nextOnShake);
        }
    }

    public void next() {
        if (playlist.isEmpty())
            return;
        playTrack(getNextPosition(), 0, isPlaying);
    }

    /**
     * Past the first 3 seconds the track restarts; otherwise the previous one plays.
     */
    public void previous() {
        if (playlist.isEmpty())
            return;
        if (bassPlayer.getPlayedTime() > 3)
            playTrack(currentIndex, 0, false);
        else
            playTrack(stepFrom(currentIndex, -1), 0, isPlaying);
    }

    /**
     * Stops playback, hides the notification and ends the service.
     */
    public void close() {
        if (isPlaying)
            togglePlayback();
        sleepTrackLimit = 519815;
        listeners.onStateToggled(false);
        stopForeground(true);
        isForeground = false;
        foregroundRequested = false;
        stopSelf();
    }

    /**
     * Called on a BASS thread when the current channel reaches its end.
     */
    @Override
    public void onTrackEnded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onTrackEnd();
            }
        });
    }

    /**
     * Called some seconds before a gapless channel ends: the next track is built and chained to it.
     */
    @Override
    public void onGaplessEnded(GaplessChannel channel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (currentLoop == Loop.Track || playlist.isEmpty() || playbackTask != null)
                    return;
                synchronized (PlayingService.this) {
                    playbackTask = new TrackPlaybackTask(PlayingService.this, 0,
                            (Audio) playlist.get(getNextPosition()), false, true);
                    executor.execute(playbackTask);
                }
            }
        });
    }

    @Override
    public void onError(String message) {
        onPlaybackError(message, getCurrentAudio());
    }

    private void onTrackEnd() {
        sleepTrackCounter++;
        if (sleepTrackLimit != 519815 && sleepTrackCounter >= sleepTrackLimit) {
            close();
            return;
        }
        if (currentLoop == Loop.Track) {
            playTrack(currentIndex, 0, false);
            return;
        }
        PlaybackControl control = bassPlayer.getCurrentChannel();
        if (control instanceof GaplessChannel && ((GaplessChannel) control).hasNextChannel()) {
            onGaplessTrackReady((GaplessChannel) control, ((GaplessChannel) control).getAudio());
            notifyTrackChanged(isPlaying);
            return;
        }
        TrackPlaybackTask task = playbackTask;
        if (task != null && task.preloadNext) {
            task.setInitGaplessOnComplete();
            return;
        }
        boolean last = shuffleEnabled ? shuffleOrder.indexOf(currentIndex) == shuffleOrder.size() - 1
                : currentIndex >= playlist.size() - 1;
        if (last && currentLoop.isNextMode() && state != null && Loop.canLoopNext()) {
            playNextList();
        } else if (last && currentLoop == Loop.No) {
            isPlaying = false;
            currentIndex = getNextPosition();
            bassPlayer.release(false);
            saveCurrent();
            listeners.dispatchPlay(false, getCurrentAudio(), false);
            notifyTrackChanged(false);
        } else {
            playTrack(getNextPosition(), 0, true);
        }
    }

    /**
     * In the Next modes the end of a phone list goes on with the next list of its kind; NextStop
     * stops where the lists wrap around.
     */
    private void playNextList() {
        try {
            ResultWithState result = new NextListGetter(this, true, currentLoop == Loop.NextStop).getNextList();
            result.phoneState.save(false);
            state = result.phoneState;
            setPlaylist(result.items, 0);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.landaria.player.action.TrackChanged"));
            playTrack(0, 0, true);
        } catch (Exception e) {
            AppLog.logError(e);
            close();
        }
    }

    /**
     * The chained channel took over: the service moves to the track it plays.
     */
    void onGaplessTrackReady(GaplessChannel channel, Audio audio) {
        channel.switchToNext(handler);
        currentIndex = getNextPosition();
        playbackTask = null;
    }

    void onGaplessFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                playTrack(getNextPosition(), 0, true);
            }
        });
    }

    void onPlaybackError(String message, Audio audio) {
        Message msg = handler.obtainMessage(777);
        msg.getData().putString("error", message);
        msg.getData().putParcelable("track", audio);
        handler.sendMessage(msg);
    }

    void onStorageUnmounted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PlayingService.this, R.string.error_memory_unavailable, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sent (822) when the folder for buffered tracks could not be made and another was chosen.
     */
    void checkBuffering() {
        Toast.makeText(this, R.string.error_cant_write_folder, Toast.LENGTH_LONG).show();
    }

    /**
     * Tells every listener which track is current now. started is false when only the track's
     * look changed.
     */
    void notifyTrackChanged(boolean started) {
        Audio audio = getCurrentAudio();
        if (audio == null)
            return;
        saveCurrent();
        if (started) {
            currentAlbumBitmap = null;
            listeners.onTrackStarted(audio, currentIndex, isPlaying, playlist.size(), null);
        }
        listeners.notifyTrackStarted(audio, currentIndex, playlist.size(), started, false, true);
    }

    void setPlaybackActive(boolean active) {
        if (!active && isForeground) {
            stopForeground(false);
            isForeground = false;
            foregroundRequested = false;
        }
    }

    void updatePlayingState(boolean playing) {
        isPlaying = playing;
        listeners.dispatchPlay(playing, getCurrentAudio(), isPrepared);
    }

    void pauseForFocus() {
        if (isPlaying) {
            needResume = true;
            togglePlayback();
        }
    }

    void resumeAfterFocus() {
        if (needResume && !isPlaying) {
            needResume = false;
            togglePlayback();
        }
    }

    private void requestFocus() {
        if (!handleAudioFocus)
            handleAudioFocus = audioManager.requestAudioFocus(focusHandler, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (handleAudioFocus) {
            audioManager.abandonAudioFocus(focusHandler);
            handleAudioFocus = false;
        }
    }

    /**
     * Saves the current track and time, which widgets and the list screens read back.
     */
    private void saveCurrent() {
        Audio audio = getCurrentAudio();
        if (audio == null)
            return;
        App.getPreferences().edit()
                .putInt("index_track", currentIndex)
                .putInt("Landaria.CurTime", isPrepared ? bassPlayer.getPlayedTime() : 0)
                .putString("last_artist", audio.getArtist())
                .putString("last_title", audio.getTitle())
                .putString("last_url", audio.getPath())
                .putString("last_album", audio.getAlbum())
                .putString("last_genre", audio.getGenre())
                .apply();
    }

    public void setVkUserName(String name) {
        wearManager.sendVkUsername(name);
    }

    public void setDropboxUserName(String name) {
        wearManager.sendDropboxUsername(name);
    }

    // ---- the handler's messages (ServiceHandler) and the posted start (TrackStarter) ----

    /**
     * The channel is prepared: it plays if playback is on, and its length, bitrate and sample rate
     * go out.
     */
    static void setPlayState(PlayingService service, boolean playing) {
        bassPlayer.applyEffects();
        if (playing)
            bassPlayer.play(false);
        service.listeners.dispatchPlay(playing, getCurrentAudio(), service.isPrepared);
        service.listeners.onPlayerStatus(playing, bassPlayer.getDuration(), bassPlayer.getPlayedTime(),
                bassPlayer.getBitrate(), bassPlayer.getSampleRate());
    }

    static void notifyError(PlayingService service, String error, Audio track) {
        Toast.makeText(service, error, Toast.LENGTH_LONG).show();
        isPlaying = false;
        service.listeners.onPlaybackStateChanged(false, track, false, true);
    }

    static void sendAction(PlayingService service, String action) {
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(action));
    }

    /**
     * The track's file is not at hand (storage unmounted): the list screens are told to refresh.
     */
    static void onTrackReady(PlayingService service, Audio track) {
        service.isPrepared = false;
        sendAction(service, "ru.landaria.player.action.TrackChanged");
    }

    static void onTrackChanged(PlayingService service, Audio track, int index) {
        currentIndex = index;
        service.notifyTrackChanged(true);
    }

    /**
     * Puts the service in the foreground with the notification for track.
     */
    static void startTrack(PlayingService service, Audio track) {
        isForeground = true;
        service.notificationBuilder.onTrackStarted(track, currentIndex, isPlaying, playlist.size(), service.currentAlbumBitmap);
    }

    /**
     * The watch's requests: the method names are those of PlayingStateListener, the meaning is
     * that of the WearManager paths which call them.
     */
    private final PlayingStateListener wearController = new PlayingStateListener() {
        @Override
        public void onError() {
            close();
        }

        @Override
        public void onQueueChanged(ArrayList list, int position, ru.landaria.player.Datas.states.AbsStateData listState) {
            state = listState;
            setPlaylist(list, position);
            isPlaying = true;
            playTrack(position, 0, false);
        }

        @Override
        public void onPlaybackStopped() {
            previous();
        }

        @Override
        public void onPlaybackPaused() {
            next();
        }

        @Override
        public void onTrackChanged() {
            togglePlayback();
        }

        @Override
        public void onPositionChanged(int position) {
            playTrack(position, 0, isPlaying);
        }

        @Override
        public void onPlaybackStarted() {
            setLoop(currentLoop.next());
        }

        @Override
        public void onPlayingChanged(boolean shuffle) {
            shuffleEnabled = shuffle;
            makeShuffleOrder();
            listeners.onShuffleChanged(shuffle);
        }
    };

    // ---- covers of saved and scanned track files ----

    /**
     * Reads the tags of the track file at path and, when the track has no image record yet and
     * the file holds a picture, saves the picture in coverDir (with ".jpg" unless covers are kept
     * without extension) as the record under the key of artist, title and the tag album.
     */
    public static TagEncData readAlbumInfo(String path, String artist, String title, boolean coversWithoutExt, String coverDir, boolean convertEncoding) {
        TagEncData tags = TagEncData.readTags(path, convertEncoding);
        String key = PlayerDatabase.buildImageKey(artist, title, tags.album);
        PlayerDatabase db = PlayerDatabase.getInstance();
        if (db.getImagePath(key) != null)
            return tags;
        byte[] picture = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            picture = retriever.getEmbeddedPicture();
        } catch (Exception e) {
            AppLog.logInfo("readAlbumInfo: no tags in " + path);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                AppLog.logError(e);
            }
        }
        if (picture != null) {
            File cover = new File(coverDir, TrackFiles.sanitizeFileName(key) + (coversWithoutExt ? "" : ".jpg"));
            try (FileOutputStream out = new FileOutputStream(cover)) {
                out.write(picture);
                db.saveImage(key, cover.getPath(), "", false);
            } catch (IOException e) {
                AppLog.logInfo("readAlbumInfo: cover not saved " + e);
            }
        }
        return tags;
    }

    /**
     * A downloaded track was saved at path: a VK track's cover is taken from the saved file, and
     * when it is the track playing, the service shows it.
     */
    public static void onAudioSaved(String path, Audio audio, boolean isVk) {
        if (isVk)
            readAlbumInfo(path, audio.getArtist(), audio.getTitle(),
                    App.getPreferences().getBoolean("coverswithoutext", true), AlbumArtLoader.getAlbumArtFolder(true), true);
        if (instance != null && audio.equals(getCurrentAudio()))
            sendAction(instance, "ru.landaria.player.action.reload_image");
    }
}
