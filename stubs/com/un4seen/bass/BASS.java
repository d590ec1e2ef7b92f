// Stand-in for the BASS audio library (un4seen), which no registry serves: no sound is decoded or
// played. A stream opens only for an existing file; its length, rate and channel count come from
// javax.sound.sampled where the JDK can read the format (other formats fail with
// BASS_ERROR_FILEFORM), and its data reads as silence. The position of a playing channel moves with
// the wall clock; a timer thread fires POS and END syncs when the position reaches them and SLIDE
// syncs when an attribute slide is done. Effects keep the parameters set on them.
package com.un4seen.bass;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class BASS {
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_POSITION = 7;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_ILLPARAM = 20;
    public static final int BASS_ERROR_NOPLAY = 24;
    public static final int BASS_ERROR_NONET = 32;
    public static final int BASS_ERROR_NOTAVAIL = 37;
    public static final int BASS_ERROR_DECODE = 38;
    public static final int BASS_ERROR_FILEFORM = 41;
    public static final int BASS_ERROR_ENDED = 45;

    public static final int BASS_CONFIG_BUFFER = 0;

    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int STREAMPROC_PUSH = -1;

    public static final int BASS_ATTRIB_FREQ = 1;
    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_ATTRIB_PAN = 3;

    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_POS_DECODETO = 0x2000000;

    public static final int BASS_SYNC_POS = 0;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_SLIDE = 5;
    public static final int BASS_SYNC_MIXTIME = 0x40000000;
    public static final int BASS_SYNC_ONETIME = 0x80000000;

    public static final int BASS_FILEPOS_CURRENT = 0;
    public static final int BASS_FILEPOS_DOWNLOAD = 1;
    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_START = 3;
    public static final int BASS_FILEPOS_BUFFER = 5;

    public static final int BASS_DATA_FFT256 = 0x80000000;
    public static final int BASS_DATA_FFT512 = 0x80000001;
    public static final int BASS_DATA_FFT1024 = 0x80000002;

    public static final int BASS_FX_DX8_ECHO = 3;
    public static final int BASS_FX_DX8_FLANGER = 4;
    public static final int BASS_FX_DX8_REVERB = 8;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int flags;
    }

    public static class FloatValue {
        public float value;
    }

    public static class BASS_DX8_ECHO {
        public float fWetDryMix;
    }

    public static class BASS_DX8_FLANGER {
        public float fDepth;
    }

    public static class BASS_DX8_REVERB {
        public float fReverbMix;
    }

    // ---- state shared with BASSmix and BASS_FX ----

    static final int KIND_STREAM = 0, KIND_PUSH = 1, KIND_MIXER = 2, KIND_TEMPO = 3;
    static final int MIXER_END = 0x10000;
    static final int FX_FREESOURCE = 0x10000;

    static final Object lock = new Object();
    static final Map<Integer, Chan> channels = new HashMap<>();
    private static final Map<Integer, Chan> fxOwners = new HashMap<>();
    private static final Map<Integer, Object> fxParams = new HashMap<>();
    private static int nextHandle = 1;
    private static volatile int lastError = BASS_OK;
    private static Thread timer;

    static final class Sync {
        final int handle;
        final int type;
        final long param;
        final SYNCPROC proc;
        final Object user;
        boolean fired;

        Sync(int handle, int type, long param, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.type = type;
            this.param = param;
            this.proc = proc;
            this.user = user;
        }
    }

    static final class Slide {
        final float from;
        final float to;
        final long start;
        final long nanos;

        Slide(float from, float to, long nanos) {
            this.from = from;
            this.to = to;
            this.start = System.nanoTime();
            this.nanos = nanos;
        }

        float valueAt(long now) {
            return nanos <= 0 || now - start >= nanos ? to : from + (to - from) * (now - start) / nanos;
        }
    }

    static final class Chan {
        final int handle;
        final int kind;
        final int freq;
        final int chans;
        final int flags;
        long length = -1;
        long fileSize = -1;
        long basePos;
        long dataPos;
        long runningSince = -1;
        long queued;
        boolean playing;
        Chan source;
        Chan mixer;
        final List<Chan> members = new ArrayList<>();
        final Map<Integer, Float> attribs = new HashMap<>();
        final Map<Integer, Slide> slides = new HashMap<>();
        final Map<Integer, Sync> syncs = new LinkedHashMap<>();

        Chan(int kind, int freq, int chans, int flags) {
            this.handle = nextHandle++;
            this.kind = kind;
            this.freq = freq;
            this.chans = chans;
            this.flags = flags;
        }

        long bytesPerSecond() {
            return (long) freq * chans * 2;
        }

        long align(long bytes) {
            return bytes - bytes % (chans * 2);
        }

        long position(long now) {
            if (kind == KIND_TEMPO) {
                return source.position(now);
            }
            long pos = basePos;
            if (runningSince >= 0) {
                pos += align((now - runningSince) * bytesPerSecond() / 1000000000L);
            }
            return length >= 0 ? Math.min(pos, length) : pos;
        }

        boolean atEnd(long now) {
            switch (kind) {
                case KIND_TEMPO:
                    return source.atEnd(now);
                case KIND_MIXER:
                    if ((flags & MIXER_END) == 0) {
                        return false;
                    }
                    for (Chan member : members) {
                        if (!member.atEnd(now)) {
                            return false;
                        }
                    }
                    return true;
                case KIND_PUSH:
                    return false;
                default:
                    return length >= 0 && position(now) >= length;
            }
        }

        void setRunning(boolean running, long now) {
            if (running == (runningSince >= 0)) {
                return;
            }
            if (running) {
                runningSince = now;
            } else {
                basePos = position(now);
                runningSince = -1;
            }
        }

        /** Moves a channel that is not running on by the given bytes, with what feeds it. */
        void advance(long bytes) {
            if (kind == KIND_TEMPO) {
                source.advance(bytes);
                return;
            }
            basePos = length >= 0 ? Math.min(basePos + bytes, length) : basePos + bytes;
            for (Chan member : members) {
                member.advance(member.align(bytes * member.bytesPerSecond() / bytesPerSecond()));
            }
        }

        /** Syncs the position has already passed will not fire; those still ahead will. */
        void rearmSyncs(long pos) {
            for (Sync sync : syncs.values()) {
                sync.fired = sync.type == BASS_SYNC_POS ? sync.param <= pos : sync.type == BASS_SYNC_END && length >= 0 && pos >= length;
            }
        }
    }

    static int fail(int error) {
        lastError = error;
        return 0;
    }

    static boolean failed(int error) {
        lastError = error;
        return false;
    }

    static boolean ok() {
        lastError = BASS_OK;
        return true;
    }

    static Chan register(Chan chan) {
        channels.put(chan.handle, chan);
        lastError = BASS_OK;
        return chan;
    }

    /**
     * A channel runs while it is played itself or while it feeds a running channel (the source of a
     * tempo channel, the members of a mixer).
     */
    static void refreshRunning() {
        long now = System.nanoTime();
        Map<Chan, Boolean> running = new HashMap<>();
        for (Chan chan : channels.values()) {
            if (chan.playing) {
                markRunning(chan, running);
            }
        }
        for (Chan chan : channels.values()) {
            chan.setRunning(running.containsKey(chan), now);
        }
        if (!running.isEmpty()) {
            startTimer();
        }
    }

    private static void markRunning(Chan chan, Map<Chan, Boolean> running) {
        running.put(chan, Boolean.TRUE);
        if (chan.source != null) {
            markRunning(chan.source, running);
        }
        for (Chan member : chan.members) {
            markRunning(member, running);
        }
    }

    static void startTimer() {
        if (timer == null) {
            timer = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTimer();
                }
            }, "BASS timer");
            timer.setDaemon(true);
            timer.start();
        }
    }

    private static void runTimer() {
        while (true) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // keeps going: the timer ends only when nothing runs or slides
            }
            List<Object[]> due = new ArrayList<>();
            boolean busy = false;
            synchronized (lock) {
                long now = System.nanoTime();
                boolean stopped = false;
                for (Chan chan : new ArrayList<>(channels.values())) {
                    long pos = chan.position(now);
                    boolean atEnd = chan.atEnd(now);
                    for (Sync sync : chan.syncs.values()) {
                        if (!sync.fired && ((sync.type == BASS_SYNC_POS && pos >= sync.param)
                                || (sync.type == BASS_SYNC_END && atEnd))) {
                            sync.fired = true;
                            due.add(new Object[]{sync, chan.handle, 0});
                        }
                    }
                    if (atEnd && chan.playing) {
                        chan.playing = false;
                        stopped = true;
                    }
                    for (Iterator<Map.Entry<Integer, Slide>> it = chan.slides.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<Integer, Slide> entry = it.next();
                        if (now - entry.getValue().start >= entry.getValue().nanos) {
                            chan.attribs.put(entry.getKey(), entry.getValue().to);
                            it.remove();
                            for (Sync sync : chan.syncs.values()) {
                                if (sync.type == BASS_SYNC_SLIDE) {
                                    due.add(new Object[]{sync, chan.handle, entry.getKey()});
                                }
                            }
                        }
                    }
                    busy |= chan.runningSince >= 0 || !chan.slides.isEmpty();
                }
                if (stopped) {
                    refreshRunning();
                }
                if (!busy) {
                    timer = null;
                }
            }
            for (Object[] event : due) {
                Sync sync = (Sync) event[0];
                sync.proc.SYNCPROC(sync.handle, (Integer) event[1], (Integer) event[2], sync.user);
            }
            if (!busy) {
                return;
            }
        }
    }

    // ---- setup ----

    public static boolean BASS_Init(int device, int freq, int flags) {
        return ok();
    }

    public static boolean BASS_Start() {
        return ok();
    }

    public static boolean BASS_Free() {
        synchronized (lock) {
            channels.clear();
            fxOwners.clear();
            fxParams.clear();
        }
        return ok();
    }

    public static boolean BASS_SetConfig(int option, int value) {
        return ok();
    }

    public static int BASS_PluginLoad(String file, int flags) {
        synchronized (lock) {
            lastError = BASS_OK;
            return nextHandle++;
        }
    }

    public static boolean BASS_PluginFree(int handle) {
        return ok();
    }

    public static boolean BASS_RecordFree() {
        return ok();
    }

    public static int BASS_ErrorGetCode() {
        return lastError;
    }

    // ---- streams ----

    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        File source = new File(file);
        if (!source.isFile()) {
            return fail(BASS_ERROR_FILEOPEN);
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(source)) {
            AudioFormat format = in.getFormat();
            long frames = in.getFrameLength();
            if (frames == AudioSystem.NOT_SPECIFIED) {
                return fail(BASS_ERROR_FILEFORM);
            }
            synchronized (lock) {
                Chan chan = new Chan(KIND_STREAM, (int) format.getSampleRate(), format.getChannels(), flags);
                chan.length = frames * format.getChannels() * 2;
                chan.fileSize = source.length();
                return register(chan).handle;
            }
        } catch (UnsupportedAudioFileException e) {
            return fail(BASS_ERROR_FILEFORM);
        } catch (IOException e) {
            return fail(BASS_ERROR_FILEOPEN);
        }
    }

    /**
     * There is no network here, so no internet stream ever opens.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        return fail(BASS_ERROR_NONET);
    }

    /**
     * Only push streams (proc STREAMPROC_PUSH): they play the data given to BASS_StreamPutData.
     */
    public static int BASS_StreamCreate(int freq, int chans, int flags, int proc, Object user) {
        if (proc != STREAMPROC_PUSH || freq <= 0 || chans <= 0) {
            return fail(BASS_ERROR_ILLPARAM);
        }
        synchronized (lock) {
            return register(new Chan(KIND_PUSH, freq, chans, flags)).handle;
        }
    }

    public static int BASS_StreamPutData(int handle, ByteBuffer buffer, int length) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null || chan.kind != KIND_PUSH) {
                lastError = BASS_ERROR_HANDLE;
                return -1;
            }
            chan.queued += length & 0x7fffffff;
            lastError = BASS_OK;
            return (int) Math.min(Integer.MAX_VALUE, chan.queued);
        }
    }

    public static boolean BASS_StreamFree(int handle) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                return failed(BASS_ERROR_HANDLE);
            }
            free(chan);
            refreshRunning();
            return ok();
        }
    }

    private static void free(Chan chan) {
        channels.remove(chan.handle);
        if (chan.mixer != null) {
            chan.mixer.members.remove(chan);
            chan.mixer = null;
        }
        for (Chan member : chan.members) {
            member.mixer = null;
        }
        for (Iterator<Map.Entry<Integer, Chan>> it = fxOwners.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Chan> entry = it.next();
            if (entry.getValue() == chan) {
                fxParams.remove(entry.getKey());
                it.remove();
            }
        }
        if (chan.kind == KIND_TEMPO && (chan.flags & FX_FREESOURCE) != 0 && channels.containsKey(chan.source.handle)) {
            free(chan.source);
        }
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                lastError = BASS_ERROR_HANDLE;
                return -1;
            }
            if (chan.fileSize < 0 || mode == BASS_FILEPOS_BUFFER) {
                // only file streams have a file, and only internet streams a download buffer
                lastError = BASS_ERROR_NOTAVAIL;
                return -1;
            }
            lastError = BASS_OK;
            switch (mode) {
                case BASS_FILEPOS_CURRENT:
                    return chan.length > 0 ? chan.fileSize * chan.position(System.nanoTime()) / chan.length : 0;
                case BASS_FILEPOS_START:
                    return 0;
                case BASS_FILEPOS_DOWNLOAD:
                case BASS_FILEPOS_END:
                    return chan.fileSize;
                default:
                    lastError = BASS_ERROR_ILLPARAM;
                    return -1;
            }
        }
    }

    /**
     * Tracker modules cannot be read here: a missing file fails with BASS_ERROR_FILEOPEN, any other
     * with BASS_ERROR_FILEFORM.
     */
    public static int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) {
        return fail(new File(file).isFile() ? BASS_ERROR_FILEFORM : BASS_ERROR_FILEOPEN);
    }

    public static boolean BASS_MusicFree(int handle) {
        // no module is ever loaded
        return failed(BASS_ERROR_HANDLE);
    }

    // ---- channels ----

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                return failed(BASS_ERROR_HANDLE);
            }
            if (restart) {
                setPosition(chan, 0);
            }
            chan.playing = true;
            refreshRunning();
            return ok();
        }
    }

    public static boolean BASS_ChannelPause(int handle) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                return failed(BASS_ERROR_HANDLE);
            }
            if (!chan.playing) {
                return failed(BASS_ERROR_NOPLAY);
            }
            chan.playing = false;
            refreshRunning();
            return ok();
        }
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                return failed(BASS_ERROR_HANDLE);
            }
            info.freq = chan.freq;
            info.chans = chan.chans;
            info.flags = chan.flags;
            return ok();
        }
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            while (chan != null && chan.kind == KIND_TEMPO) {
                chan = chan.source;
            }
            if (chan == null || chan.length < 0) {
                lastError = chan == null ? BASS_ERROR_HANDLE : BASS_ERROR_NOTAVAIL;
                return -1;
            }
            lastError = BASS_OK;
            return chan.length;
        }
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                lastError = BASS_ERROR_HANDLE;
                return -1;
            }
            lastError = BASS_OK;
            return chan.position(System.nanoTime());
        }
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                return failed(BASS_ERROR_HANDLE);
            }
            while (chan.kind == KIND_TEMPO) {
                chan = chan.source;
            }
            if (pos < 0 || (chan.length >= 0 && pos > chan.length)) {
                return failed(BASS_ERROR_POSITION);
            }
            setPosition(chan, pos);
            return ok();
        }
    }

    private static void setPosition(Chan chan, long pos) {
        while (chan.kind == KIND_TEMPO) {
            chan = chan.source;
        }
        pos = chan.align(pos);
        chan.basePos = pos;
        chan.dataPos = pos;
        if (chan.runningSince >= 0) {
            chan.runningSince = System.nanoTime();
        }
        chan.rearmSyncs(pos);
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                lastError = BASS_ERROR_HANDLE;
                return -1;
            }
            lastError = BASS_OK;
            return (double) pos / chan.bytesPerSecond();
        }
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                lastError = BASS_ERROR_HANDLE;
                return -1;
            }
            lastError = BASS_OK;
            return chan.align((long) (pos * chan.bytesPerSecond()));
        }
    }

    /**
     * Fills the buffer with silence. An FFT request (BASS_DATA_FFT*) gives that many zero floats;
     * a plain request gives up to length bytes: a channel that is not running is moved on by what
     * it gives, a running one gives what the clock has played since the last read, waiting for it
     * if needed. -1 once the channel has ended.
     */
    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        while (true) {
            long wait;
            synchronized (lock) {
                Chan chan = channels.get(handle);
                if (chan == null) {
                    lastError = BASS_ERROR_HANDLE;
                    return -1;
                }
                lastError = BASS_OK;
                if ((length & BASS_DATA_FFT256) != 0) {
                    return zeros(buffer, (128 << (length & 7)) * 4);
                }
                int wanted = length & 0x0fffffff;
                if (chan.kind == KIND_PUSH) {
                    int n = (int) chan.align(Math.min(wanted, chan.queued));
                    chan.queued -= n;
                    chan.basePos += n;
                    return zeros(buffer, n);
                }
                while (chan.kind == KIND_TEMPO) {
                    chan = chan.source;
                }
                long end = chan.length >= 0 ? chan.length : Long.MAX_VALUE;
                long pos = chan.position(System.nanoTime());
                long available = chan.align(pos - chan.dataPos);
                boolean running = chan.runningSince >= 0;
                if (!running || available >= wanted || pos >= end) {
                    if (available > 0) {
                        int n = (int) chan.align(Math.min(wanted, available));
                        chan.dataPos += n;
                        return zeros(buffer, n);
                    }
                    long n = running ? 0 : chan.align(Math.min(wanted, end - chan.basePos));
                    if (n <= 0) {
                        lastError = BASS_ERROR_ENDED;
                        return -1;
                    }
                    chan.advance(n);
                    chan.dataPos = chan.basePos;
                    startTimer();
                    return zeros(buffer, (int) n);
                }
                wait = (wanted - available) * 1000 / chan.bytesPerSecond() + 1;
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
    }

    private static int zeros(ByteBuffer buffer, int bytes) {
        int n = Math.min(bytes, buffer.capacity());
        for (int i = 0; i < n; i++) {
            buffer.put(i, (byte) 0);
        }
        return n;
    }

    // ---- attributes ----

    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                return failed(BASS_ERROR_HANDLE);
            }
            chan.slides.remove(attrib);
            chan.attribs.put(attrib, value);
            return ok();
        }
    }

    public static boolean BASS_ChannelGetAttribute(int handle, int attrib, FloatValue value) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                return failed(BASS_ERROR_HANDLE);
            }
            value.value = attribute(chan, attrib);
            return ok();
        }
    }

    private static float attribute(Chan chan, int attrib) {
        Slide slide = chan.slides.get(attrib);
        if (slide != null) {
            return slide.valueAt(System.nanoTime());
        }
        Float value = chan.attribs.get(attrib);
        if (value != null) {
            return value;
        }
        return attrib == BASS_ATTRIB_VOL ? 1 : attrib == BASS_ATTRIB_FREQ ? chan.freq : 0;
    }

    /**
     * The value moves from the current one to the given one over time milliseconds; BASS_SYNC_SLIDE
     * syncs fire when it gets there.
     */
    public static boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                return failed(BASS_ERROR_HANDLE);
            }
            chan.slides.put(attrib, new Slide(attribute(chan, attrib), value, time * 1000000L));
            startTimer();
            return ok();
        }
    }

    // ---- syncs ----

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                return fail(BASS_ERROR_HANDLE);
            }
            int kind = type & ~(BASS_SYNC_MIXTIME | BASS_SYNC_ONETIME);
            if (proc == null || (kind != BASS_SYNC_POS && kind != BASS_SYNC_END && kind != BASS_SYNC_SLIDE)) {
                return fail(BASS_ERROR_ILLPARAM);
            }
            Sync sync = new Sync(nextHandle++, kind, param, proc, user);
            sync.fired = kind == BASS_SYNC_POS && param < chan.position(System.nanoTime());
            chan.syncs.put(sync.handle, sync);
            lastError = BASS_OK;
            return sync.handle;
        }
    }

    public static boolean BASS_ChannelRemoveSync(int handle, int sync) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null || chan.syncs.remove(sync) == null) {
                return failed(BASS_ERROR_HANDLE);
            }
            return ok();
        }
    }

    // ---- effects ----

    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        synchronized (lock) {
            Chan chan = channels.get(handle);
            if (chan == null) {
                return fail(BASS_ERROR_HANDLE);
            }
            int fx = nextHandle++;
            fxOwners.put(fx, chan);
            lastError = BASS_OK;
            return fx;
        }
    }

    public static boolean BASS_ChannelRemoveFX(int handle, int fx) {
        synchronized (lock) {
            Chan owner = fxOwners.get(fx);
            if (owner == null || owner.handle != handle) {
                return failed(BASS_ERROR_HANDLE);
            }
            fxOwners.remove(fx);
            fxParams.remove(fx);
            return ok();
        }
    }

    /**
     * Keeps a copy of the parameter struct's fields for the effect, per band where the struct has
     * an lBand field (as the peak EQ does).
     */
    @SuppressWarnings("unchecked")
    public static boolean BASS_FXSetParameters(int handle, Object params) {
        synchronized (lock) {
            if (!fxOwners.containsKey(handle) || params == null) {
                return failed(BASS_ERROR_HANDLE);
            }
            Map<String, Object> values = new HashMap<>();
            for (Field field : params.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        values.put(field.getName(), field.get(params));
                    } catch (IllegalAccessException e) {
                        return failed(BASS_ERROR_ILLPARAM);
                    }
                }
            }
            Map<Integer, Object> bands = (Map<Integer, Object>) fxParams.get(handle);
            if (bands == null) {
                bands = new HashMap<>();
                fxParams.put(handle, bands);
            }
            bands.put(band(params), values);
            return ok();
        }
    }

    /**
     * Copies the kept fields back into the struct; fields never set keep the struct's values.
     */
    @SuppressWarnings("unchecked")
    public static boolean BASS_FXGetParameters(int handle, Object params) {
        synchronized (lock) {
            if (!fxOwners.containsKey(handle) || params == null) {
                return failed(BASS_ERROR_HANDLE);
            }
            Map<Integer, Object> bands = (Map<Integer, Object>) fxParams.get(handle);
            Map<String, Object> values = bands == null ? null : (Map<String, Object>) bands.get(band(params));
            if (values != null) {
                for (Field field : params.getClass().getFields()) {
                    Object value = values.get(field.getName());
                    if (value != null && !Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        try {
                            field.set(params, value);
                        } catch (IllegalAccessException | IllegalArgumentException e) {
                            return failed(BASS_ERROR_ILLPARAM);
                        }
                    }
                }
            }
            return ok();
        }
    }

    private static int band(Object params) {
        try {
            return params.getClass().getField("lBand").getInt(params);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return -1;
        }
    }
}
