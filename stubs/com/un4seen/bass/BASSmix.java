// Stand-in for the BASSmix add-on (un4seen), which no registry serves: mixer streams that take
// decoding channels. A playing mixer runs its sources; with BASS_MIXER_END (0x10000) it ends
// once all of them have ended.
package com.un4seen.bass;

public class BASSmix {
    public static int BASS_Mixer_StreamCreate(int freq, int chans, int flags) {
        if (freq <= 0 || chans <= 0) {
            return BASS.fail(BASS.BASS_ERROR_ILLPARAM);
        }
        synchronized (BASS.lock) {
            return BASS.register(new BASS.Chan(BASS.KIND_MIXER, freq, chans, flags)).handle;
        }
    }

    public static boolean BASS_Mixer_StreamAddChannel(int handle, int channel, int flags) {
        synchronized (BASS.lock) {
            BASS.Chan mixer = BASS.channels.get(handle);
            BASS.Chan source = BASS.channels.get(channel);
            if (mixer == null || mixer.kind != BASS.KIND_MIXER || source == null) {
                return BASS.failed(BASS.BASS_ERROR_HANDLE);
            }
            if ((source.flags & BASS.BASS_STREAM_DECODE) == 0) {
                return BASS.failed(BASS.BASS_ERROR_DECODE);
            }
            if (source.mixer != null) {
                return BASS.failed(BASS.BASS_ERROR_ALREADY);
            }
            source.mixer = mixer;
            mixer.members.add(source);
            BASS.refreshRunning();
            return BASS.ok();
        }
    }

    public static boolean BASS_Mixer_ChannelRemove(int handle) {
        synchronized (BASS.lock) {
            BASS.Chan source = BASS.channels.get(handle);
            if (source == null || source.mixer == null) {
                return BASS.failed(BASS.BASS_ERROR_HANDLE);
            }
            source.mixer.members.remove(source);
            source.mixer = null;
            BASS.refreshRunning();
            return BASS.ok();
        }
    }
}
