// Stand-in for the BASS_FX add-on (un4seen), which no registry serves: the effect types and
// parameter structs the app uses (BASS keeps the parameters set on an effect) and tempo channels,
// which here play their source unchanged.
package com.un4seen.bass;

public class BASS_FX {
    public static final int BASS_FX_BFX_VOLUME = 0x10003;
    public static final int BASS_FX_BFX_PEAKEQ = 0x10004;
    public static final int BASS_FX_BFX_DAMP = 0x10008;
    public static final int BASS_FX_BFX_AUTOWAH = 0x10009;
    public static final int BASS_FX_BFX_COMPRESSOR = 0x1000f;
    public static final int BASS_FX_BFX_COMPRESSOR2 = 0x10011;
    public static final int BASS_FX_BFX_BQF = 0x10013;

    public static final int BASS_BFX_BQF_PEAKINGEQ = 6;
    public static final int BASS_BFX_BQF_LOWSHELF = 7;
    public static final int BASS_BFX_BQF_HIGHSHELF = 8;

    /** Version 2.4.x. */
    public static int BASS_FX_GetVersion() {
        return 0x02040000;
    }

    /**
     * Wraps a decoding channel: the tempo channel shares its source's format, length and position.
     * With BASS_FX_FREESOURCE (0x10000) in flags, freeing it frees the source too.
     */
    public static int BASS_FX_TempoCreate(int chan, int flags) {
        synchronized (BASS.lock) {
            BASS.Chan source = BASS.channels.get(chan);
            if (source == null) {
                return BASS.fail(BASS.BASS_ERROR_HANDLE);
            }
            if ((source.flags & BASS.BASS_STREAM_DECODE) == 0) {
                return BASS.fail(BASS.BASS_ERROR_DECODE);
            }
            BASS.Chan tempo = new BASS.Chan(BASS.KIND_TEMPO, source.freq, source.chans, flags);
            tempo.source = source;
            return BASS.register(tempo).handle;
        }
    }

    public static class BASS_BFX_VOLUME {
        public int lChannel;
        public float fVolume;
    }

    public static class BASS_BFX_PEAKEQ {
        public int lBand;
        public float fBandwidth;
        public float fQ;
        public float fCenter;
        public float fGain;
        public int lChannel;
    }

    public static class BASS_BFX_DAMP {
        public float fTarget;
        public float fQuiet;
        public float fRate;
        public float fGain;
        public float fDelay;
        public int lChannel;
    }

    public static class BASS_BFX_AUTOWAH {
        public float fFeedback;
    }

    public static class BASS_BFX_COMPRESSOR {
        public float fThreshold;
        public float fAttacktime;
        public float fReleasetime;
        public int lChannel;
    }

    public static class BASS_BFX_COMPRESSOR2 {
        public float fGain;
        public float fThreshold;
        public float fAttack;
        public float fRelease;
    }

    public static class BASS_BFX_BQF {
        public int lFilter;
        public float fCenter;
        public float fGain;
        public float fBandwidth;
        public float fS;
        public int lChannel;
    }
}
