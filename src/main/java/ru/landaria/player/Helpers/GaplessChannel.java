/*
 * Routes the source channel through a mixer and a tempo channel, so a following source can be
 * swapped into the same mixer without a gap. The constructor registers an end sync on the mixer.
 * scheduleSyncs, called by initStream for gapless starts, sets a sync reporting onGaplessEnded at
 * the first position it gets, and a mixtime sync forwarding to syncProc when the second is
 * nonzero. The owner calls setNext with a prepared channel, then switchToNext, which moves that
 * source into the mixer, adopts its handle and state, and frees the old source a second later.
 * Playback control and getChannel act on the tempo channel.
 */
package ru.landaria.player.Helpers;

import android.os.Handler;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSmix;

import java.util.concurrent.ConcurrentHashMap;

import ru.landaria.player.Datas.Audio;

/**
 * Extended {@link BassChannel} with support for gapless playback.
 */
public class GaplessChannel extends BassChannel {
    /**
     * Mixer that holds the current source; switchToNext swaps sources inside it.
     */
    private final int mixerChannel;
    /**
     * Handle that play, pause, slides and getChannel use instead of the source.
     */
    final int tempoChannel;
    private BassChannel nextChannel;
    private Audio nextAudio;

    /**
     * Removes itself from BASS and from syncHandles before notifying, so removeSyncs does not
     * remove it again.
     */
    BASS.SYNCPROC endSyncProc = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            BASS.BASS_ChannelRemoveSync(channel, handle);
            if (syncHandles != null)
                syncHandles.remove(handle);
            if (listener != null)
                listener.onGaplessEnded(GaplessChannel.this);
        }
    };
    /**
     * Delegates to the base syncProc with this sync's null user object, so it only reports
     * onChannelEnded.
     */
    BASS.SYNCPROC slideSyncProc = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            syncProc.SYNCPROC(handle, channel, data, user);
        }
    };

    /**
     * Presetting sampleRate makes initStream skip updateSampleRate. Creating syncHandles here
     * means initStream keeps this map with the mixer's end sync in it.
     */
    public GaplessChannel(int channel, int audioSessionId,
                          PlaybackListener listener,
                          int mixerChannel, int tempoChannel, int freq) {
        super(channel, audioSessionId, listener);
        this.mixerChannel = mixerChannel;
        this.tempoChannel = tempoChannel;
        sampleRate = freq;
        int endSyncHandle = BASS.BASS_ChannelSetSync(mixerChannel,
                BASS.BASS_SYNC_MIXTIME | BASS.BASS_SYNC_END, 0, syncProc, null);
        syncHandles = new ConcurrentHashMap();
        syncHandles.put(endSyncHandle, mixerChannel);
    }

    /**
     * The source is seeked first, then the tempo channel's position is reset to 0.
     */
    @Override
    public void seekTo(int secondPos) {
        super.seekTo(secondPos);
        BASS.BASS_ChannelSetPosition(tempoChannel, 0L, 0);
    }

    public void setNext(BassChannel next, Audio nextAudio) {
        nextChannel = next;
        this.nextAudio = nextAudio;
    }

    /**
     * Requires setNext with a non-null channel and a non-null bassHandler. The old source is
     * removed from the mixer and freed after 1000 ms. This object then takes over the next
     * channel's handle, file size and ended flag, and re-attaches to its parent.
     */
    public void switchToNext(Handler bassHandler) {
        boolean added = BASSmix.BASS_Mixer_StreamAddChannel(mixerChannel, nextChannel.channel,
                8388608);
        boolean removed = BASSmix.BASS_Mixer_ChannelRemove(channel);
        final int oldChannel = channel;
        bassHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BassPlayer.freeHandle(oldChannel, true);
            }
        }, 1000l);
        AppLog.logInfo("gapless: release first chan called " + this.toString() + " wasRemoved from mixer = " + removed + " wasAdded = " + added);
        channel = nextChannel.channel;
        fileSize = nextChannel.fileSize;
        ended = nextChannel.ended;
        if (nextChannel.parent != null) {
            parent = nextChannel.parent;
            parent.attachChannel(this);
        }
        nextChannel = null;
        nextAudio = null;
        BASS.BASS_ChannelSetPosition(mixerChannel, 0L, 0);
    }

    /**
     * Returning the tempo channel makes the inherited slides, syncs and info lookups act on it.
     */
    @Override
    protected int getChannel() {
        return tempoChannel;
    }

    public boolean hasNextChannel() {
        return nextChannel != null;
    }

    /**
     * Returns the Audio queued with setNext, or null after switchToNext or release.
     */
    public Audio getAudio() {
        return nextAudio;
    }

    @Override
    public String toString() {
        return "ChannelG{" +
                "chanMixerOnly=" + mixerChannel +
                ", chanMixerTempo=" + tempoChannel +
                ", chanSecond=" + nextChannel +
                "} " + super.toString();
    }

    /**
     * endSync takes initStream's first argument, the position up to 3 s before the end, and
     * slideSync its second, which is 0 when no seek was requested.
     */
    @Override
    void scheduleSyncs(long endSync, long slideSync) {
        if (slideSync != 0) {
            int slideSyncHandle = BASS.BASS_ChannelSetSync(channel,
                    BASS.BASS_SYNC_MIXTIME | BASS.BASS_SYNC_POS, slideSync,
                    slideSyncProc, null);
            if (syncHandles != null)
                syncHandles.put(slideSyncHandle, channel);
        }
        int endSyncHandle = BASS.BASS_ChannelSetSync(channel,
                BASS.BASS_SYNC_POS, endSync,
                endSyncProc, null);
        if (syncHandles != null) {
            syncHandles.put(endSyncHandle, channel);
        }
    }

    @Override
    protected void playChannel() {
        BASS.BASS_ChannelPlay(tempoChannel, false);
    }

    @Override
    protected void pauseChannel() {
        BASS.BASS_ChannelPause(tempoChannel);
    }

    /**
     * Releases any queued next channel first, then removes and frees the source. The tempo channel
     * is freed on bassHandler when one is given, otherwise at once; the tempo stream and track
     * follow.
     */
    @Override
    protected void releaseChannel(final Handler bassHandler) {
        if (nextChannel != null) {
            nextChannel.release(bassHandler);
            nextChannel = null;
            nextAudio = null;
        }
        if (channel != 0) {
            BASSmix.BASS_Mixer_ChannelRemove(channel);
            BassPlayer.freeHandle(channel, true);
            channel = 0;
        }
        if (bassHandler != null) {
            bassHandler.post(new Runnable() {
                @Override
                public void run() {
                    BassPlayer.freeHandle(tempoChannel, false);
                }
            });
        } else {
            BassPlayer.freeHandle(tempoChannel, false);
        }
        releaseTempo();
        stopTrack();
    }
}
