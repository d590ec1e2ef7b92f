/*
 * Plays one BASS decoding handle, either directly through BASS or by pulling its PCM on a feeder
 * thread into an AudioTrack, and reports ends and time to a PlaybackListener. startPlayback first
 * runs initStream, which works out the total time, registers end and position syncs and reads
 * bitrate and sample rate. It then runs startAudioTrack, which applies the start offset, builds
 * the track with its feeder and starts any fade-in. Sync handles collected in syncHandles are
 * removed by removeSyncs before stop or release free the channel, the optional tempo stream and
 * the track. Volume fades use BASS attribute slides when there is no initialized track, and a 10
 * ms stepping thread on the track otherwise.
 */
package ru.landaria.player.Helpers;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.landaria.player.App;
import ru.landaria.player.Apis.VkApi;

/**
 * Base BASS channel implementation using AudioTrack for routing.
 */
public class BassChannel implements PlaybackControl {
    /**
     * Static, so the 240 ms smooth-seek throttle is shared by every channel instance.
     */
    private static long lastSeekMillis = 0L;
    int channel;
    /**
     * Start offset in seconds inside the stream; played time and relative seeks are measured from
     * it.
     */
    int startTime;
    private final int audioSessionId;
    protected ChannelOwner parent;
    /**
     * Maps each BASS sync handle to the handle it was set on, so removeSyncs can remove every
     * registered sync; null until initStream or a subclass creates it.
     */
    Map syncHandles;
    /**
     * Zero means the size is unknown: initStream then asks BASS for the file end, and
     * getBufferedPermille returns 0.
     */
    volatile long fileSize;
    private volatile AudioTrack audioTrack;
    private volatile int totalTime;
    /**
     * Target in seconds that the volume-slide sync in smoothSeek reads when it fires, so the
     * latest recorded target wins.
     */
    float pendingSeek;
    protected final PlaybackListener listener;
    private volatile int bitrate = 0;
    volatile int sampleRate = 0;
    /**
     * Set by fadeOut and cleared by fadeIn; fade-out callbacks pause only if it is still true, so
     * a fadeIn during the fade cancels the pause.
     */
    volatile boolean paused = false;
    /**
     * Zero means no tempo stream; when nonzero the feeder copies every block it writes into it.
     */
    volatile int tempoStream;
    volatile boolean ended = false;
    private Thread feederThread;
    /**
     * The position sync passes the end sync's handle as its user object, so when it fires it
     * removes that end sync and the listener is told only once; the end sync itself has a null
     * user and only notifies.
     */
    final BASS.SYNCPROC syncProc = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            if (user != null)
                BASS.BASS_ChannelRemoveSync(channel, (Integer) user);
            listener.onChannelEnded(BassChannel.this);
        }
    };

    /**
     * channelIn must already be a BASS handle; syncs and the track are added later by
     * startPlayback.
     */
    BassChannel(int channelIn, int audioSessionId, PlaybackListener listener) {
        channel = channelIn;
        this.audioSessionId = audioSessionId;
        this.listener = listener;
    }

    void setParent(ChannelOwner parent) {
        this.parent = parent;
    }

    /**
     * initStream must run first because it sets startTime and totalTime, which startAudioTrack
     * uses for its seek and fade.
     */
    public void startPlayback(int fadeInMillis, boolean skipAudioTrackInit, int startTimeS, int seekPositionS, boolean gapless, boolean forceNoStreamReInit) {
        initStream(fadeInMillis, startTimeS, seekPositionS, gapless);
        startAudioTrack(fadeInMillis, forceNoStreamReInit, skipAudioTrackInit);
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getTotalTime() {
        return totalTime;
    }

    /**
     * Derives totalTime and the end byte position. For a 240 s stream, no seek and no start gives
     * 240 s; seek 180 with start 60 gives 120 s ending at 180 s; seek 0 with start 30 gives 210 s
     * ending at 240 s.
     */
    private void initStream(int fadeInMillis, int startTime, double seekPosition, boolean gapless) {
        this.startTime = startTime;
        long totalBytes = BASS.BASS_ChannelGetLength(channel, BASS.BASS_POS_BYTE);
        int totalTimeS = (int) BASS.BASS_ChannelBytes2Seconds(channel, totalBytes);
        // Taken before the start-offset branch can overwrite seekPosition, so the gapless path
        // still sees whether the caller asked for a seek.
        boolean zeroSeek = seekPosition == 0;
        if (seekPosition != 0) {
            totalTime = (int) seekPosition - startTime;
            totalBytes = BASS.BASS_ChannelSeconds2Bytes(channel, seekPosition);
        } else if (startTime == 0) {
            totalTime = totalTimeS;
        } else {
            totalTime = totalTimeS - startTime;
            seekPosition = totalTimeS;
            totalBytes = BASS.BASS_ChannelSeconds2Bytes(channel, seekPosition);
        }
        if (syncHandles == null) {
            syncHandles = new ConcurrentHashMap();
        }
        // The first position lies 3 s before the end, or half the total time when that is 3 s or
        // less; with totalTime 2 it is 1 s before the end. The base scheduleSyncs does nothing, so
        // only a subclass registers syncs here.
        if (gapless) {
            long endSyncMask = zeroSeek ? 0 : totalBytes;
            scheduleSyncs(totalBytes - BASS.BASS_ChannelSeconds2Bytes(channel, getTotalTime() > 3 ? 3 : getTotalTime() / 2), endSyncMask);
        } else {
            int endSyncHandle = BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_END, 0, syncProc, null);
            syncHandles.put(endSyncHandle, channel);
            // The extra position sync is needed only when playback ends before the natural end or
            // a fade shortens it.
            if (seekPosition != 0 || startTime != 0 || fadeInMillis != 0) {
                long posSeconds = totalBytes;
                // The sync is moved earlier by fadeInMillis/1000 whole seconds without a track and
                // by fadeInMillis/2000 with one; a 3000 ms fade gives 3 s and 1 s, and passes the
                // check because 6 must be below totalTime.
                if (fadeInMillis != 0
                        && (fadeInMillis / 500) < getTotalTime()) {
                    posSeconds -= BASS.BASS_ChannelSeconds2Bytes(
                            channel,
                            fadeInMillis / (audioTrack == null ? 1000 : 2000));
                }
                int posSyncHandle = BASS.BASS_ChannelSetSync(channel,
                        BASS.BASS_SYNC_POS, posSeconds, syncProc, endSyncHandle);
                syncHandles.put(posSyncHandle, channel);
            }
        }
        // An empty stream gives bitrate 0; otherwise the cached fileSize is used when known, else
        // the file end position reported by BASS.
        if (totalTimeS != 0) {
            bitrate = VkApi.estimateBitrate(totalTimeS, fileSize == 0 ? BASS
                    .BASS_StreamGetFilePosition(channel,
                            BASS.BASS_FILEPOS_END) : fileSize);
        } else {
            bitrate = 0;
        }
        // The rate is read only once; GaplessChannel presets it in its constructor, so this is
        // skipped there.
        if (getSampleRate() == 0)
            updateSampleRate();
    }

    /**
     * With forceNoStreamReInit set, neither the start seek nor track creation happens, and only
     * the fade-in is applied.
     */
    private void startAudioTrack(int fadeInMillis, boolean forceNoStreamReInit, boolean skipAudioTrackInit) {
        if (!forceNoStreamReInit) {
            if (startTime != 0) {
                seekTo(startTime);
            }
            if (skipAudioTrackInit) {
                listener.onTimeChanged(getChannel());
            }
            if (!skipAudioTrackInit) {
                // An existing initialized track is released before it is replaced, so two tracks
                // are never kept for one channel.
                if ((audioTrack != null) && (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED))
                    BassPlayer.releaseTrack(audioTrack);
                // Channel count and flags are read from this channel's own info.
                BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
                BASS.BASS_ChannelGetInfo(getChannel(), info);
                audioTrack = BassPlayer.wrapTrack(createAudioTrack(getChannel(), getSampleRate(), info.chans, info.flags));
            }
        }
        // Without a track, the BASS volume slides from 0 to 1 over fadeInMillis. With a track, the
        // fade thread takes half that time, so 2000 ms gives 100 steps of 10 ms.
        if (fadeInMillis != 0) {
            if ((skipAudioTrackInit) || (audioTrack == null)) {
                BASS.BASS_ChannelSetAttribute(getChannel(),
                        BASS.BASS_ATTRIB_VOL, 0);
                BASS.BASS_ChannelSlideAttribute(getChannel(),
                        BASS.BASS_ATTRIB_VOL, 1, fadeInMillis);
            } else {
                initFade(audioTrack, 0f, 1f, fadeInMillis / 2, null);
            }
        }
    }

    /**
     * Hook for gapless syncs, called from initStream; the base class registers nothing.
     */
    void scheduleSyncs(long slidePosition, long endSync) {

    }

    /**
     * Fills the struct shared through BassPlayer.channelInfo and then copies its freq into
     * sampleRate.
     */
    public void updateSampleRate() {
        BASS.BASS_ChannelGetInfo(channel, BassPlayer.channelInfo);
        sampleRate = BassPlayer.channelInfo.freq;
    }

    /**
     * Takes absolute seconds in the stream, not seconds relative to startTime; seekSmooth and
     * seekToPermille add startTime themselves.
     */
    public void seekTo(int seekTime) {
        BASS.BASS_ChannelSetPosition(channel, BASS.BASS_ChannelSeconds2Bytes(channel, seekTime), BASS.BASS_POS_BYTE);
    }

    /**
     * One channel maps to mono and any other count to stereo. The feeder is started before the
     * track is returned, but it idles until the track plays.
     */
    private AudioTrack createAudioTrack(int channelIn, int sampleRateIn, int chans, int chStatus) {
        int channelConfig = chans == 1 ? AudioFormat.CHANNEL_OUT_MONO
                : AudioFormat.CHANNEL_OUT_STEREO;
        AudioTrack track = BassPlayer.createAudioTrack(channelConfig, sampleRateIn);
        final int bufferSize = AudioTrack.getMinBufferSize(sampleRateIn,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack track2 = track;
        final int channel2 = channelIn;
        // A tempo stream is created only when the stored theme preference equals this fixed
        // package name.
        if ("ru.landaria.player.skin.exoblur".equals(App.getPreferences().getString("cur_theme_package_1", null)))
            createTempoStream(sampleRateIn, chans, chStatus);
        startFeeder(track2, channel2, bufferSize);
        return track2;
    }

    /**
     * Runs the fade on its own thread and returns at once; endTask runs on that thread.
     */
    static void initFade(final AudioTrack track, float fromVolume, float toVolume, int duration, Runnable endTask) {
        new Thread(createFadeTask(track, fromVolume, toVolume, duration, endTask)).start();
    }

    /**
     * Creates a push stream with the same frequency, channel count and flags; returns false
     * without creating one if a tempo stream already exists.
     */
    private boolean createTempoStream(int frequency, int chans, int chStatus) {
        if (tempoStream == 0) {
            tempoStream = BassPlayer.checkHandle(BASS.BASS_StreamCreate(
                    frequency, chans, chStatus, -1,
                    null));
            return true;
        }
        return false;
    }

    /**
     * Any previous feeder is interrupted so it exits, leaving one thread to feed the new track.
     */
    private void startFeeder(final AudioTrack track2, final int channel2, final int bufferSize) {
        if ((feederThread != null) && (!feederThread.isInterrupted()))
            feederThread.interrupt();
        feederThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer data = ByteBuffer.allocate(bufferSize);
                int read = 0;
                // The thread ends when BASS_ChannelGetData returns -1, when interrupted, or when
                // writing to a released track throws.
                while ((read != -1) && (!Thread.interrupted())) {
                    // Polls every 50 ms while the track is not playing; an interrupt during the
                    // sleep ends the thread.
                    while (track2.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // Reads up to bufferSize bytes into the backing array; a zero-byte read simply
                    // loops again.
                    read = BASS.BASS_ChannelGetData(channel2, data, bufferSize);
                    if (read > 0) {
                        try {
                            track2.write(data.array(), 0, read);
                            // The same bytes are pushed into the tempo stream, whose position is
                            // then set 10 ms behind the source's current position.
                            if (tempoStream != 0) {
                                BASS.BASS_StreamPutData(tempoStream, data, read);
                                double pos = BASS.BASS_ChannelBytes2Seconds(channel2, BASS.BASS_ChannelGetPosition(channel2, BASS.BASS_POS_BYTE));
                                BASS.BASS_ChannelSetPosition(tempoStream, BASS.BASS_ChannelSeconds2Bytes(tempoStream, pos - 0.01), BASS.BASS_POS_BYTE | BASS.BASS_POS_DECODETO);
                            }
                        } catch (IllegalStateException e) {
                            return;
                        }
                    }
                }
            }
        });
        feederThread.start();
    }

    /**
     * Steps volume in duration/10 intervals of 10 ms. For 450 ms that is 45 intervals with step
     * -1/45: the start volume is set, the loop makes 44 steps, and after a last sleep the exact
     * target is set.
     */
    private static Runnable createFadeTask(final AudioTrack track, final float fromVolume, final float toVolume, final int duration, final Runnable endTask) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    int intervalCount = duration / 10;
                    float volumeStep = (toVolume - fromVolume) / intervalCount;
                    float curVolume = fromVolume;
                    // If the track is neither initialized nor playing, endTask still runs, so
                    // callers' pause or cleanup is not lost.
                    if ((track.getState() == AudioTrack.STATE_INITIALIZED)
                            || (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
                        track.setStereoVolume(curVolume, curVolume);
                    } else {
                        if (endTask != null)
                            endTask.run();
                        return;
                    }
                    int i = 1;
                    // Interrupts during the sleeps are ignored, so a fade always runs all its
                    // steps unless the track stops.
                    while (i < intervalCount) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            // Nothing to do here.
                        }
                        curVolume += volumeStep;
                        if ((track.getState() == AudioTrack.STATE_INITIALIZED)
                                || (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
                            track.setStereoVolume(curVolume, curVolume);
                        } else {
                            if (endTask != null) {
                                endTask.run();
                            }
                            return;
                        }
                        i += 1;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // Nothing to do here.
                    }
                    curVolume = toVolume;
                    // The final volume is applied only if the track is both initialized and
                    // playing, but endTask runs either way.
                    if ((track.getState() == AudioTrack.STATE_INITIALIZED)
                            && (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
                        track.setStereoVolume(curVolume, curVolume);
                    }
                    if (endTask != null)
                        endTask.run();
                } catch (IllegalStateException e) {
                    if (endTask != null)
                        endTask.run();
                }
            }
        };
        return task;
    }

    /**
     * Releases without a Handler, so any cleanup that would be posted runs on the calling thread.
     */
    public void stopPlayback() {
        release(null);
    }

    /**
     * Order is syncs first, then BASS handles, then the feeder thread and track.
     */
    public void release(Handler bassHandler) {
        removeSyncs();
        releaseChannel(bassHandler);
        stopTrack();
    }

    /**
     * Keys are sync handles and values the handles they belong to. The map is nulled, so a second
     * call does nothing until initStream creates a new one.
     */
    private void removeSyncs() {
        if (syncHandles != null) {
            Iterator iterator = syncHandles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Integer> entry = (Map.Entry) iterator.next();
                BASS.BASS_ChannelRemoveSync(entry.getValue(), entry.getKey());
            }
            syncHandles = null;
        }
    }

    /**
     * Setting channel to 0 makes repeated calls skip the free; the tempo stream is freed too.
     */
    protected void releaseChannel(Handler bassHandler) {
        if (channel != 0) {
            BassPlayer.freeHandle(channel, true);
            channel = 0;
        }
        releaseTempo();
    }

    /**
     * Interrupting the feeder before releasing the track ends its loop.
     */
    void stopTrack() {
        if (feederThread != null)
            feederThread.interrupt();
        if (audioTrack != null) {
            BassPlayer.releaseTrack(audioTrack);
        }
    }

    void releaseTempo() {
        if (tempoStream != 0) {
            BassPlayer.freeHandle(tempoStream, false);
            tempoStream = 0;
        }
    }

    /**
     * Syncs are removed first so no end notification fires during the fade-out; the path taken
     * depends on whether a track exists.
     */
    public void stop(int fadeOutMillis, boolean skipAudioTrackRelease, Handler bassHandler) {
        removeSyncs();
        if (audioTrack == null)
            fadeOutAndRelease(fadeOutMillis, skipAudioTrackRelease, bassHandler);
        else
            fadeOutAndStop(fadeOutMillis, skipAudioTrackRelease, bassHandler);
    }

    /**
     * The BASS channel is started before the track; the track starts only if initialized, and an
     * IllegalStateException is swallowed.
     */
    public void play() {
        playChannel();
        playAudioTrack(audioTrack);
    }

    protected void playChannel() {
        BASS.BASS_ChannelPlay(channel, false);
    }

    private void playAudioTrack(AudioTrack current) {
        if ((current != null)
                && (current.getState() == AudioTrack.STATE_INITIALIZED)) {
            try {
                current.play();
            } catch (IllegalStateException e) {
                // Nothing to do here
            }
        }
    }

    /**
     * Pauses the BASS channel and then the track, under the same initialized check as play.
     */
    public void pause() {
        pauseChannel();
        pauseAudioTrack(audioTrack);
    }

    protected void pauseChannel() {
        BASS.BASS_ChannelPause(channel);
    }

    private void pauseAudioTrack(AudioTrack current) {
        if ((current != null)
                && (current.getState() == AudioTrack.STATE_INITIALIZED)) {
            try {
                current.pause();
            } catch (IllegalStateException e) {
                // Nothing to do here
            }
        }
    }

    /**
     * Fades out over 450 ms. Without a track, a one-shot sync fires when the volume slide ends and
     * pauses the channel. With a track, the fade thread's end task pauses both.
     */
    public void fadeOut() {
        paused = true;
        if ((audioTrack == null)
                || (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)) {
            BASS.BASS_ChannelSetSync(getChannel(), BASS.BASS_SYNC_SLIDE, 1, new BASS.SYNCPROC() {
                        public void SYNCPROC(int handle, int channel, int data, Object user) {
                            BASS.BASS_ChannelRemoveSync(channel, handle);
                            if (paused) {
                                pauseChannel();
                                paused = false;
                            }
                        }
                    },
                    null);
            BASS.BASS_ChannelSlideAttribute(getChannel(), BASS.BASS_ATTRIB_VOL, 0, 450);
        } else {
            final AudioTrack current = audioTrack;
            initFade(current, 1f, 0f, 450,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (paused) {
                                pauseChannel();
                                paused = false;
                                pauseAudioTrack(current);
                            }
                        }
                    });
        }
    }

    /**
     * Clearing paused first stops a running fadeOut from pausing. Without a track, the channel
     * plays and its volume slides back to 1 with a self-removing sync; with a track, the track and
     * channel play and the track fades 0 to 1 over 450 ms.
     */
    public void fadeIn() {
        paused = false;
        if ((audioTrack == null)
                || (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)) {
            playChannel();
            BASS.BASS_ChannelSetSync(getChannel(), BASS.BASS_SYNC_SLIDE, 2, new BASS.SYNCPROC() {
                public void SYNCPROC(int handle, int channel, int data, Object user) {
                    BASS.BASS_ChannelRemoveSync(channel, handle);
                }
            }, null);
            BASS.BASS_ChannelSlideAttribute(getChannel(), BASS.BASS_ATTRIB_VOL, 1, 450);
        } else {
            try {
                audioTrack.play();
            } catch (IllegalStateException e) {
                // Nothing to do here
            }
            playChannel();
            initFade(audioTrack, 0f, 1f, 450, null);
        }
    }

    /**
     * Elapsed position minus the start offset; position 75 s with startTime 60 gives 15.
     */
    public int getPlayedTime() {
        return getElapsedTime() - startTime;
    }

    /**
     * Absolute position in the stream, truncated to whole seconds.
     */
    public int getElapsedTime() {
        return (int) BASS.BASS_ChannelBytes2Seconds(channel,
                BASS.BASS_ChannelGetPosition(channel, BASS.BASS_POS_BYTE));
    }

    /**
     * seconds is relative to startTime; with startTime 60, 10 seeks to 70 s.
     */
    public void seekSmooth(int seconds, boolean smooth) {
        if (smooth)
            smoothSeek(startTime + seconds);
        else
            seekTo(startTime + seconds);
    }

    /**
     * At most one fade-seek-fade sequence starts per 240 ms across all channels, and calls inside
     * the window only record pendingSeek. Without a track, the volume slides to 0 in 80 ms, then
     * the sync seeks to pendingSeek and slides back up over 160 ms. With a track, it fades out 80
     * ms, seeks to the captured seekTime and fades in 80 ms.
     */
    private void smoothSeek(final float seekTime) {
        long curTime = System.currentTimeMillis();
        if (lastSeekMillis + 240L < curTime) {
            if ((audioTrack == null)
                    || (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)) {
                pendingSeek = seekTime;
                BASS.BASS_ChannelSetSync(getChannel(), BASS.BASS_SYNC_SLIDE, 5, new BASS.SYNCPROC() {
                            public void SYNCPROC(int handle, int channel, int data, Object user) {
                                BASS.BASS_ChannelRemoveSync(channel, handle);
                                seekTo((int) pendingSeek);
                                BASS.BASS_ChannelSlideAttribute(channel,
                                        BASS.BASS_ATTRIB_VOL, 1, 80 * 2);
                            }
                        },null);
                BASS.BASS_ChannelSlideAttribute(
                        getChannel(), BASS.BASS_ATTRIB_VOL, 0, 80);
            } else {
                final AudioTrack current = audioTrack;
                initFade(current, 1f, 0f, 80,
                        new Runnable() {
                            @Override
                            public void run() {
                                seekTo((int) seekTime);
                                initFade(current, 0f, 1f, 80, null);
                            }
                        });
            }
            lastSeekMillis = curTime;
        } else {
            pendingSeek = seekTime;
        }
    }

    /**
     * The position includes startTime, so it is absolute as seekTo and smoothSeek expect.
     */
    public void seekToPermille(int permille, boolean smooth) {
        final int newPos = (getTotalTime() * permille / 1000 / 2) + startTime;
        if (smooth)
            smoothSeek(newPos);
        else
            seekTo(newPos);
    }

    /**
     * Drops volume to 0.05 at once, and after 1400 ms on the main handler slides it back to 1 over
     * 600 ms; each call schedules its own restore.
     */
    public void duck() {
        BASS.BASS_ChannelSetAttribute(getChannel(), BASS.BASS_ATTRIB_VOL, 0.05f);
        App.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BASS.BASS_ChannelSlideAttribute(getChannel(), BASS.BASS_ATTRIB_VOL, 1, 600);
            }
        }, 1400);
    }

    @Override
    public String toString() {
        return "Channel{chan=" + channel + ", startTime=" + startTime + ", audioTrackSessionId="
                + audioSessionId + ", totalTime=" + getTotalTime() + "}";
    }

    /**
     * After this, getBufferedPermille always returns 0.
     */
    void markEnded() {
        ended = true;
    }

    /**
     * Without a track, reads straight from getChannel(). With a tempo stream, reads from it, then
     * moves it to curTime/1000 minus timeAhead*2/sampleRate seconds; curTime 5000, timeAhead 4410
     * at 44100 Hz gives 4.8 s. Returns 0 in the remaining cases.
     */
    int readAudioData(ByteBuffer data, int length, int curTime, int timeAhead) {
        int chan = 0;
        if (audioTrack == null) {
            chan = getChannel();
            if (chan != 0) {
                return BASS.BASS_ChannelGetData(chan, data, length);
            }
        } else if (tempoStream != 0) {
            int read = BASS.BASS_ChannelGetData(tempoStream, data, length);
            double pos = curTime / 1000.0 - ((timeAhead * 2.0) / getSampleRate());
            long bytePos = BASS.BASS_ChannelSeconds2Bytes(tempoStream, pos);
            BASS.BASS_ChannelSetPosition(tempoStream, bytePos, 603979776);
            return read;
        }
        return 0;
    }

    protected int getChannel() {
        return channel;
    }

    /**
     * Caches the file end position reported by BASS as fileSize for the bitrate estimate and
     * buffered progress.
     */
    void updateFilePosition() {
        fileSize = BASS.BASS_StreamGetFilePosition(channel, BASS.BASS_FILEPOS_END);
    }

    /**
     * Returns 0 when the size is unknown or the channel is marked ended.
     */
    public int getBufferedPermille() {
        if (fileSize == 0 || ended) {
            return 0;
        }
        return (int) (1000l * 2
                * BASS.BASS_StreamGetFilePosition(channel, BASS.BASS_FILEPOS_BUFFER) /
                fileSize);
    }

    /**
     * Releases at once unless the flag is set and the fade is nonzero; otherwise the volume slides
     * to 0 and a one-shot slide sync releases the channel when the slide ends.
     */
    private void fadeOutAndRelease(int fadeOutMillis, boolean gapless, final Handler bassHandler) {
        if ((!gapless) || (fadeOutMillis == 0)) {
            releaseChannel(bassHandler);
        } else {
            BASS.BASS_ChannelSetSync(getChannel(), BASS.BASS_SYNC_SLIDE, 3, new BASS.SYNCPROC() {
                        public void SYNCPROC(int handle, int channel, int data, Object user) {
                            BASS.BASS_ChannelRemoveSync(channel, handle);
                            releaseChannel(bassHandler);
                        }
                    }, null);
            BASS.BASS_ChannelSlideAttribute(getChannel(), BASS.BASS_ATTRIB_VOL, 0,
                    fadeOutMillis);
        }
    }

    /**
     * The fade runs only for a nonzero fade with the flag set and a playing track. It runs on the
     * caller's thread via run(), so 1000 ms blocks for about 500 ms before cleanTask releases
     * everything.
     */
    private void fadeOutAndStop(int fadeOutMillis, boolean skipAudioTrackRelease, final Handler bassHandler) {
        final AudioTrack current = audioTrack;
        if ((fadeOutMillis == 0) || (!skipAudioTrackRelease)
                || (current.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)) {
            releaseChannel(bassHandler);
            stopTrack();
        } else {
            final Runnable cleanTask = new Runnable() {
                @Override
                public void run() {
                    releaseChannel(bassHandler);
                    stopTrack();
                }
            };
            createFadeTask(current, 1f, 0f, fadeOutMillis / 2, cleanTask).run();
        }
    }
}
