/*
 * Plays audio through the BASS engine by opening a file, URL or tracker module as a BASS handle
 * and wrapping it in a BassChannel. With gapless on, the handle goes into a GaplessChannel built
 * on a mixer, and with tempo on it can be fed through a tempo stream. Transport calls such as
 * play, pause, seek and release go to currentChannel and do nothing while it is null. Effect
 * handles are kept in fields, and applyEffectChain rebuilds them on a handle from saved
 * preferences; it is run by the onTimeChanged callback handed to every channel. Band gains and
 * output volume are cached and adjusted by the setters, and the Android audio-effect session is
 * announced when it opens and closes.
 */
package ru.landaria.player.Helpers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;
import com.un4seen.bass.BASSmix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.Fragments.equalizer.EqualizerBandsFragment;
import ru.landaria.player.Fragments.equalizer.EqualizerEffFirstFragment;
import ru.landaria.player.Fragments.equalizer.EqualizerEffSecondFragment;
import ru.landaria.player.utils.ErrorMessages;

/**
 * Owns the current playback channel and builds the BASS effect chain on it; all effect handles
 * refer to the channel that getChannelHandle() returns.
 */
public class BassPlayer {

    /**
     * Shared by all instances and refilled by BASS_ChannelGetInfo in createMixer, so only its freq
     * is read, right after the call that fills it.
     */
    final public static BASS.BASS_CHANNELINFO channelInfo = new BASS.BASS_CHANNELINFO();
    /**
     * Reused for all twelve band calls in setupEqualizer; each call overwrites lBand, fCenter and
     * fGain before it is passed to BASS.
     */
    final private static BASS_FX.BASS_BFX_PEAKEQ peakEqParams = new BASS_FX.BASS_BFX_PEAKEQ();

    /**
     * 0 means no session is held. createAudioTrack stores the first track's id here and
     * broadcastSessionClosed sets it back to 0.
     */
    public static volatile int audioSessionId = 0;
    final private static Set openSessions = new HashSet();

    final private static Object lock = new Object();

    /**
     * Handle of the compressor added by boost; removeBoost passes it to BASS_ChannelRemoveFX.
     */
    private volatile int compressorFx;

    /**
     * When true, open and openUrl without keepCurrent route the new stream through createMixer.
     */
    public boolean gaplessEnabled;
    /**
     * When true, non-module streams are wrapped by createTempo, and open ORs an extra flag into
     * BASS_MusicLoad for modules.
     */
    public boolean tempoEnabled;

    /**
     * Passed to the channel's stop call when release is asked to fade.
     */
    public int pendingFadeChannel;
    /**
     * Fading only happens when both the caller asks for it and this flag is set; the seek methods
     * pass the flag on to the channel.
     */
    public boolean fadeOnPause;
    /**
     * Null while nothing is open; release sets it back to null, after which the getters return 0.
     */
    public volatile PlaybackControl currentChannel;
    PlayerListener listener;

    /**
     * Effect handles start at 0 and each enable method overwrites its own. Only peakEqFx is reset
     * to 0 on removal, and setBandGain, applyBoost and removeBoost read that 0 as "no equalizer
     * present".
     */
    private volatile int peakEqFx, reverbFx, echoFx, flangerFx, compressor2Fx,
            autowahFx, dampFx, volumeFx, bassFx, trebleFx, midFx;
    private final PlaybackListener callbacks;

    /**
     * boostEnabled makes toBandGain scale gains to two thirds; proMode changes the curve in
     * toVolume.
     */
    private volatile boolean boostEnabled, proMode;
    /**
     * Equalizer gains in dB indexed by band. setupEqualizer and the boost loops address indices 0
     * to 11, so the array needs at least twelve entries.
     */
    private final float[] bandGains;
    /**
     * Linear gain from toVolume; 1 means no volume effect is installed.
     */
    private volatile float volumeLevel;

    public BassPlayer() {
        // Handed to every channel made in wrapStream and createMixer. It rebuilds the effect chain
        // on the handle it is given and forwards end events, which are dropped while no listener
        // is set.
        callbacks = new PlaybackListener() {
            @Override
            public void onTimeChanged(int handle) {
                applyEffectChain(handle);
            }

            @Override
            public void onChannelEnded(BassChannel channel) {
                if (listener != null) {
                    listener.onTrackEnded();
                }
            }

            @Override
            public void onGaplessEnded(GaplessChannel channel) {
                if (listener != null) {
                    listener.onGaplessEnded(channel);
                }
            }
        };

        // Both flags must be read before the loops below, because toBandGain reads boostEnabled
        // and toVolume reads proMode.
        SharedPreferences settings = App.getPreferences();
        boostEnabled = settings.getBoolean("btn13", false);
        proMode = settings.getBoolean("btnPro", false);

        // Each saved level goes through levelToDb and is then cut to two thirds if boost was saved
        // as on.
        int[] levels = EqualizerBandsFragment.loadBandLevels(settings);
        bandGains = new float[levels.length];
        for (int i = 0, n = bandGains.length; i < n; i += 1) {
            bandGains[i] = toBandGain((float) levels[i]);
        }

        // The default 50 gives 50 / 100 + 0.5 = 1.0 in both modes (1.0 is not above 1), so no
        // volume effect is added at start.
        volumeLevel = toVolume((float) settings.getInt("equal12", 50));
    }

    static AudioTrack wrapTrack(AudioTrack audio) {
        return audio;
    }

    /**
     * Releases the track's native resources; the track can't be used afterwards.
     */
    static void releaseTrack(AudioTrack audio) {
        audio.release();
    }

    /**
     * Returns its argument unchanged; callers compare the result with 0 to detect a BASS failure.
     */
    static int checkHandle(int i) {
        return i;
    }

    /**
     * Tries to free the handle as a stream first, and frees it as a module only if that failed and
     * isMusic is set.
     */
    public static boolean freeHandle(int handle, boolean isMusic) {
        boolean freed = BASS.BASS_StreamFree(handle);
        if (!freed && isMusic) {
            freed = BASS.BASS_MusicFree(handle);
        }

        return freed;
    }

    /**
     * The buffer is sized to the platform minimum for this rate and channel layout. The stored
     * session id is passed in, so every track after the first shares one session.
     */
    public static AudioTrack createAudioTrack(int channelConfig, int sampleRate) {
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, 2);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, 2, minBufferSize, 1, audioSessionId);

        // Only the first track defines the session. Its id is stored and announced with the
        // open-session broadcast so system audio-effect apps can attach to it.
        if (audioSessionId == 0) {
            audioSessionId = audioTrack.getAudioSessionId();
            App app = App.getInstance();
            Intent intent = new Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
            intent.putExtra("android.media.extra.PACKAGE_NAME", app.getPackageName());
            intent.putExtra("android.media.extra.AUDIO_SESSION", audioSessionId);
            intent.putExtra("android.media.extra.CONTENT_TYPE", 0);
            app.sendBroadcast(intent);
        }
        return audioTrack;
    }

    public PlaybackControl getCurrentChannel() {
        return currentChannel;
    }

    /**
     * This sets tempoEnabled, not gaplessEnabled. It becomes true only when newState is true and
     * the two conditions are not both true, e.g. (true, true, false) gives true and (true, true,
     * true) gives false.
     */
    public void setGaplessEnabled(boolean newState, boolean firstCondition, boolean secondCondition) {
        this.tempoEnabled = newState && (!firstCondition || !secondCondition);
    }

    /**
     * Reads only from a BassChannel; GaplessChannel passes the check too, since createMixer's
     * result is returned as a BassChannel. Returns 0 with no channel.
     */
    public int decodeInto(ByteBuffer data, int offset, int size, int pos) {
        PlaybackControl channel = this.getCurrentChannel();
        int result = 0;
        if (channel != null && channel instanceof BassChannel) {
            result = ((BassChannel) channel).readAudioData(data, offset, size, pos);
        }
        return result;
    }

    /**
     * Returns 0 with no channel, and every effect method that uses this handle then passes 0 to
     * BASS.
     */
    public int getChannelHandle() {
        PlaybackControl channel = this.getCurrentChannel();
        int result = 0;
        if (channel != null && channel instanceof BassChannel) {
            result = ((BassChannel) channel).getChannel();
        }
        return result;
    }

    /**
     * Fades in only when fade is requested and fadeOnPause is set; otherwise it starts playing at
     * once.
     */
    public void play(boolean fade) {
        PlaybackControl channel = this.getCurrentChannel();
        if (channel != null) {
            if (!fade || !this.fadeOnPause) {
                channel.play();
            } else {
                channel.fadeIn();
            }
        }
    }

    public void seekTo(int pos) {
        PlaybackControl channel = this.getCurrentChannel();
        if (channel != null) {
            channel.seekTo(pos);
        }
    }

    public void seekFaded(int pos) {
        PlaybackControl channel = this.getCurrentChannel();
        if (channel != null) {
            channel.seekSmooth(pos, this.fadeOnPause);
        }
    }

    /**
     * Calls duck on the channel, not stop or release, so currentChannel stays set.
     */
    public void stopChannel() {
        PlaybackControl channel = this.getCurrentChannel();
        if (channel != null) {
            channel.duck();
        }
    }

    public int getDuration() {
        PlaybackControl channel = this.getCurrentChannel();
        int duration;
        if (channel == null) {
            duration = 0;
        } else {
            duration = channel.getTotalTime();
        }
        return duration;
    }

    /**
     * Returns the channel's bitrate, or 0 with no channel.
     */
    public int getBitrate() {
        PlaybackControl channel = this.getCurrentChannel();
        return channel == null ? 0 : channel.getBitrate();
    }

    public int getSampleRate() {
        PlaybackControl channel = this.getCurrentChannel();
        return channel == null ? 0 : channel.getSampleRate();
    }

    public int getBufferedPermille() {
        PlaybackControl channel = this.getCurrentChannel();
        return channel == null ? 0 : channel.getBufferedPermille();
    }

    /**
     * pos is taken as a permille position by seekToPermille, e.g. 500 for the midpoint.
     */
    public void seekFadeOut(int pos) {
        PlaybackControl channel = this.getCurrentChannel();
        if (channel != null) {
            channel.seekToPermille(pos, this.fadeOnPause);
        }
    }

    public void play() {
        this.play(false);
    }

    /**
     * Same rule as play: fades out only when both fade and fadeOnPause are true.
     */
    public void pause(boolean fade) {
        PlaybackControl channel = getCurrentChannel();
        if (channel != null) {
            if (!fade || !fadeOnPause) {
                channel.pause();
            } else {
                channel.fadeOut();
            }
        }
    }

    public void pause() {
        this.pause(false);
    }

    /**
     * Without fade the channel is released at once; with fade it is stopped using
     * pendingFadeChannel. Either way currentChannel is cleared, so the getters return 0 until a
     * new channel is set.
     */
    public void release(boolean fade) {
        PlaybackControl channel = this.getCurrentChannel();
        if (channel != null) {
            if (!fade) {
                channel.release(null);
            } else {
                channel.stop(this.pendingFadeChannel, true, null);
            }

            this.currentChannel = null;
        }
    }

    public int getElapsedTime() {
        PlaybackControl channel = this.getCurrentChannel();
        int result = 0;
        if (channel != null) {
            result = channel.getElapsedTime();
        }
        return result;
    }

    public int getPlayedTime() {
        PlaybackControl channel = this.getCurrentChannel();
        int result = 0;
        if (channel != null) {
            result = channel.getPlayedTime();
        }
        return result;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Releases the current channel unless keepCurrent is set, then tries the path as a regular
     * stream and falls back to a tracker module. The result is not stored in currentChannel here.
     */
    public BassChannel open(Audio audio, boolean fadeOut, boolean keepCurrent) throws BassException {
        if (!keepCurrent) {
            this.release(fadeOut);
        }

        int codec = 131584;
        String filePath = audio.getPath();
        int channel = checkHandle(BASS.BASS_StreamCreateFile(filePath, 0, 0, 2097152));
        boolean isMusic = false;
        if (channel == 0) {
            // not a regular stream, try loading it as a tracker module
            int flags = 131072;
            if (tempoEnabled) {
                flags |= 2097152;
            }
            channel = checkHandle(BASS.BASS_MusicLoad(filePath, 0, 0, codec | flags, 1));
            // throwError always throws, so wrapStream never receives a 0 handle.
            if (channel == 0) {
                throwError(audio);
            } else {
                isMusic = true;
            }
        }
        // isMusic is passed on so createTempo can leave modules unwrapped.
        return wrapStream(channel, keepCurrent, isMusic, audio);
    }

    /**
     * Because peakEqFx is set to 0 before removeBoost runs, removeBoost skips its band rescaling,
     * and bandGains keeps its current values.
     */
    public void removeEffects() {
        BASS.BASS_ChannelRemoveFX(getChannelHandle(), peakEqFx);
        peakEqFx = 0;
        removeVolumeFx();
        removeBoost();
    }

    /**
     * band must index bandGains. Bands within ±0.6 dB count as flat. If every band is flat, the
     * equalizer is removed; if the first non-flat gain appears, setupEqualizer builds all twelve
     * bands from bandGains; otherwise only this band is updated.
     */
    public void setBandGain(float level, int band) {
        bandGains[band] = this.toBandGain(level);
        if(allBandsFlat(bandGains)) {
            if (peakEqFx != 0) {
                AppLog.logInfo("equalizer: ChannelRemoveFx call = " + peakEqFx);
                BASS.BASS_ChannelRemoveFX(this.getChannelHandle(), peakEqFx);
                peakEqFx = 0;
            }
        } else if (peakEqFx == 0) {
            AppLog.logInfo("equalizer: enable bands call !!!!");
            setupEqualizer(this.getChannelHandle());
        } else {
            // The band's current parameters are fetched first so that only fGain changes and its
            // center and bandwidth are kept.
            BASS_FX.BASS_BFX_PEAKEQ peakeq = new BASS_FX.BASS_BFX_PEAKEQ();
            peakeq.lBand = band;
            BASS.BASS_FXGetParameters(peakEqFx, peakeq);
            peakeq.fGain = bandGains[band];
            BASS.BASS_FXSetParameters(peakEqFx, peakeq);
        }
    }

    /**
     * Zeroes every gain so a later setBandGain starts from flat, then removes the equalizer and
     * clears its handle.
     */
    public void resetEqualizer() {
        Arrays.fill(bandGains, 0);
        BASS.BASS_ChannelRemoveFX(this.getChannelHandle(), peakEqFx);
        peakEqFx = 0;
        AppLog.logInfo("equalizer: remove band called!");
    }

    public void applyEffects() {
        PlaybackControl channel = this.getCurrentChannel();
        if (channel != null && channel instanceof BassChannel) {
            int handle = ((BassChannel) channel).getChannel();
            applyEffectChain(handle);
        }
    }

    /**
     * Each run adds new effects and overwrites the stored handles. The order is volume, boost and
     * equalizer first, then the four slots from the first effects page, pan, damp, preamp, speed,
     * the three slots from the second page, and flanger.
     */
    private void applyEffectChain(int channel) {
        int n;
        int i;
        float[] tmpArray;
        SharedPreferences settings = App.getPreferences();
        applyAllEffects(channel);
        tmpArray = EqualizerEffFirstFragment.loadBandLevels(settings);
        // Levels are truncated to int before the check, so a stored 0.9 counts as 0 and that
        // effect is skipped.
        n = (int) tmpArray[0];
        if (n > 0) {
            enableBassBoost(channel, tmpArray[0]);
        }
        i = (int) tmpArray[1];
        if (i > 0) {
            enableCompressor(channel, tmpArray[1]);
        }
        n = (int) tmpArray[2];
        if (n > 0) {
            enableMid(channel, tmpArray[2]);
        }
        n = (int) tmpArray[3];
        if (n > 0) {
            enableTreble(channel, tmpArray[3]);
        }

        // equal15 defaults to 100, which setChannelPan maps to 100 / 100 - 1 = 0; 0 gives -1 and
        // 200 gives 1.
        i = settings.getInt("equal15", 100);
        setChannelPan((float) i, channel);
        if (settings.getBoolean("btn14", false)) {
            enableDamp(channel);
        }

        // 100 is skipped because setPreamp would map it to 100 * 3 / 25 - 12 = 0.
        i = settings.getInt("equal20", 100);
        if (i != 100) {
            setPreamp(i, channel);
        }
        // The speed bar's value, kept the same way: 100 is normal tempo.
        i = settings.getInt("equal21", 100);
        // setPan passes i - 100, so the skipped default would have given 0.
        if (i != 100) {
            setPan(channel, i);
        }

        tmpArray = EqualizerEffSecondFragment.loadBandLevels(settings);
        n = (int) tmpArray[0];
        if (n > 0) {
            enableEcho(channel, tmpArray[0]);
        }

        n = (int) tmpArray[1];
        if (n > 0) {
            // Slot 1 of the second page goes to enableVolume, which installs the autowah effect.
            enableVolume(channel, tmpArray[1]);
        }
        n = (int) tmpArray[2];
        if (n > 0) {
            enableReverb(channel, tmpArray[2]);
        }
        if (settings.getBoolean("btn25", false)) {
            enableFlanger(channel);
        }
    }

    /**
     * The new handle replaces reverbFx before setReverbMix writes to it, so the mix applies to
     * this instance.
     */
    public void enableReverb(int channel, float mix) {
        reverbFx = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_REVERB, 1);
        setReverbMix(mix);
    }

    public void setReverbMix(float fReverbMix) {
        BASS.BASS_DX8_REVERB reverb = new BASS.BASS_DX8_REVERB();
        BASS.BASS_FXGetParameters(reverbFx, reverb);
        // The percentage becomes 20 * ln(mix / 100), e.g. 100 gives 0 and 50 gives about -13.9; 0
        // gives negative infinity.
        reverb.fReverbMix = (float) Math.log(fReverbMix / 100) * 20;
        BASS.BASS_FXSetParameters(reverbFx, reverb);
    }

    /**
     * Removes the volume effect but leaves volumeFx holding the old handle.
     */
    private void removeVolumeFx() {
        BASS.BASS_ChannelRemoveFX(this.getChannelHandle(), volumeFx);
    }

    public void enableVolume(int channel, float fDepth) {
        int flags = 1;
        autowahFx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_AUTOWAH, flags);
        setAutowah(fDepth);
    }

    /**
     * Adds a volume effect that applies volumeLevel to every channel; its handle is kept in
     * volumeFx for setVolumeFx.
     */
    private void applyVolume(int channel) {
        volumeFx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_VOLUME, 1);
        BASS_FX.BASS_BFX_VOLUME bfxVolume = new BASS_FX.BASS_BFX_VOLUME();
        bfxVolume.lChannel = -1;
        bfxVolume.fVolume = volumeLevel;
        BASS.BASS_FXSetParameters(volumeFx, bfxVolume);
    }

    public void enableEcho(int channel, float fWetDryMix) {
        echoFx = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_ECHO, 1);
        setEchoMix(fWetDryMix);
    }

    /**
     * Adds the compressor on the current handle and scales the bands down, or removes it and
     * scales them back up.
     */
    public void setBoost(boolean enabled) {
        if(enabled) {
            applyBoost(this.getChannelHandle());
        } else {
            this.removeBoost();
        }
    }

    /**
     * Gains are read back from the effect rather than from bandGains, and the loop always covers
     * twelve bands. Example: 6 dB becomes 4 dB.
     */
    private void applyBoost(int channel) {
        boostEnabled = true;
        enableCompressorFx(channel);
        if(peakEqFx == 0) {
            return;
        }
        // lower the band gains to two thirds while the compressor is on
        BASS_FX.BASS_BFX_PEAKEQ bfxPeakeq = new BASS_FX.BASS_BFX_PEAKEQ();
        int index = 0;
        while (index < 12) {
            bfxPeakeq.lBand = index;
            BASS.BASS_FXGetParameters(peakEqFx, bfxPeakeq);
            bandGains[index] = 2f * bfxPeakeq.fGain / 3f;
            bfxPeakeq.fGain = bandGains[index];
            BASS.BASS_FXSetParameters(peakEqFx, bfxPeakeq);
            index ++;
        }
    }

    /**
     * The inverse of applyBoost: each gain is multiplied by 3/2, so 4 dB returns to 6 dB. If no
     * equalizer is present, only the compressor and flag change.
     */
    private void removeBoost() {
        BASS.BASS_ChannelRemoveFX(this.getChannelHandle(), compressorFx);
        boostEnabled = false;
        if(peakEqFx == 0) {
            return;
        }
        BASS_FX.BASS_BFX_PEAKEQ bfxPeakeq = new BASS_FX.BASS_BFX_PEAKEQ();
        int index = 0;
        while (index < 12) {
            bfxPeakeq.lBand = index;
            BASS.BASS_FXGetParameters(peakEqFx, bfxPeakeq);
            bandGains[index] = 3f * bfxPeakeq.fGain / 2f;
            bfxPeakeq.fGain = bandGains[index];
            BASS.BASS_FXSetParameters(peakEqFx, bfxPeakeq);
            index++;
        }
    }

    public void setEchoMix(float fMix) {
        BASS.BASS_DX8_ECHO echo = new BASS.BASS_DX8_ECHO();
        BASS.BASS_FXGetParameters(echoFx, echo);
        echo.fWetDryMix = fMix;
        BASS.BASS_FXSetParameters(echoFx, echo);
    }

    /**
     * A level of -1 changes only the mode. Any other level recomputes volumeLevel under the new
     * mode and writes it to volumeFx.
     */
    public void setProMode(boolean enabled, int level) {
        proMode = enabled;
        if(level != -1) {
            volumeLevel = toVolume((float) level);
            this.setVolumeFx(volumeLevel);
        }
    }

    /**
     * Three cases: from 1 to another value, a new volume effect is added; to exactly 1, it is
     * removed; between two non-1 values, the existing effect is updated. Example, non-pro: level
     * 80 gives 1.3.
     */
    public void setVolume(float level) {
        float volume = toVolume(level);
        if (volume != volumeLevel) {
            // volumeLevel must be updated before applyVolume, which reads it.
            if (volumeLevel == 1f) {
                volumeLevel = volume;
                this.applyVolume(this.getChannelHandle());
                return;
            }
            volumeLevel = volume;
            if (volume == 1) {
                this.removeVolumeFx();
            } else {
                this.setVolumeFx(volumeLevel);
            }
        }
    }

    public void setPreamp(int level, int channel) {
        // Maps 0..200 linearly to -12..12, e.g. 150 gives 6.
        float value = (float) level * 3f / 25f - 12f;
        BASS.BASS_ChannelSetAttribute(channel, 65537, value);
    }

    public void setPan(int channel, int pan) {
        BASS.BASS_ChannelSetAttribute(channel, 65536, pan - 100);
    }

    /**
     * Installs damping with fixed settings on every channel; setDamp calls this without first
     * removing a previous instance.
     */
    private void enableDamp(int channel) {
        dampFx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_DAMP, 3);
        BASS_FX.BASS_BFX_DAMP damp = new BASS_FX.BASS_BFX_DAMP();
        damp.fTarget = 0.98f;
        damp.fQuiet = 0.04f;
        damp.fRate = 0.04f;
        damp.fDelay = 0.2f;
        damp.fGain = 2f;
        damp.lChannel = -1;
        BASS.BASS_FXSetParameters(dampFx, damp);
    }

    public void setDamp(boolean enabled) {
        if(enabled) {
            this.enableDamp(this.getChannelHandle());
        } else {
            this.removeDamp();
        }
    }

    /**
     * Low shelf at 150 Hz. The level is converted to dB by levelToDb, and setBassGain later
     * changes only the gain.
     */
    public void enableBassBoost(int channel, float fGain) {
        bassFx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_BQF, 1);
        BASS_FX.BASS_BFX_BQF bfxBQF = new BASS_FX.BASS_BFX_BQF();
        bfxBQF.lFilter = BASS_FX.BASS_BFX_BQF_LOWSHELF;
        bfxBQF.fCenter = 150;
        bfxBQF.fGain = EqualizerBandsFragment.levelToDb(fGain);
        bfxBQF.fS = 0.5f;
        bfxBQF.lChannel = -1;
        BASS.BASS_FXSetParameters(bassFx, bfxBQF);
    }

    /**
     * Fetches the current filter first so the shelf type, center and slope stay as set by
     * enableBassBoost.
     */
    public void setBassGain(float fBass) {
        BASS_FX.BASS_BFX_BQF bfxBQF = new BASS_FX.BASS_BFX_BQF();
        BASS.BASS_FXGetParameters(bassFx, bfxBQF);
        bfxBQF.fGain = EqualizerBandsFragment.levelToDb(fBass);
        BASS.BASS_FXSetParameters(bassFx, bfxBQF);
    }

    /**
     * High shelf at 7 kHz, built like the bass shelf.
     */
    public void enableTreble(int channel, float fTreble) {
        trebleFx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_BQF, 1);
        BASS_FX.BASS_BFX_BQF bfxBQF = new BASS_FX.BASS_BFX_BQF();
        bfxBQF.lFilter = BASS_FX.BASS_BFX_BQF_HIGHSHELF;
        bfxBQF.fCenter = 7000;
        bfxBQF.fGain = EqualizerBandsFragment.levelToDb(fTreble);
        bfxBQF.fS = 0.5f;
        bfxBQF.lChannel = -1;
        BASS.BASS_FXSetParameters(trebleFx, bfxBQF);
    }

    public void setMidGain(float fMid) {
        BASS_FX.BASS_BFX_BQF bfxBQF = new BASS_FX.BASS_BFX_BQF();
        BASS.BASS_FXGetParameters(midFx, bfxBQF);
        bfxBQF.fGain = EqualizerBandsFragment.levelToDb(fMid);
        BASS.BASS_FXSetParameters(midFx, bfxBQF);
    }

    /**
     * Peaking filter at 500 Hz with bandwidth 5/6, like the equalizer bands.
     */
    public void enableMid(int channel, float fMid) {
        midFx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_BQF, 1);
        BASS_FX.BASS_BFX_BQF bfxBQF = new BASS_FX.BASS_BFX_BQF();
        bfxBQF.lFilter = BASS_FX.BASS_BFX_BQF_PEAKINGEQ;
        bfxBQF.fCenter = 500;
        bfxBQF.fGain = EqualizerBandsFragment.levelToDb(fMid);
        bfxBQF.fBandwidth = 5f / 6f;
        bfxBQF.lChannel = -1;
        BASS.BASS_FXSetParameters(midFx, bfxBQF);
    }

    /**
     * These removers pass the stored handle but leave the field set, so a matching setter would
     * still address the old handle.
     */
    public void removeMid() {
        BASS.BASS_ChannelRemoveFX(getChannelHandle(), midFx);
    }

    public void removeBass() {
        BASS.BASS_ChannelRemoveFX(getChannelHandle(), bassFx);
    }

    public void removeTreble() {
        BASS.BASS_ChannelRemoveFX(getChannelHandle(), trebleFx);
    }

    public void removeReverb() {
        BASS.BASS_ChannelRemoveFX(getChannelHandle(), reverbFx);
    }

    private void removeDamp() {
        BASS.BASS_ChannelRemoveFX(getChannelHandle(), dampFx);
    }

    public void removeFlanger() {
        BASS.BASS_ChannelRemoveFX(getChannelHandle(), flangerFx);
    }

    /**
     * Removes the autowah effect that enableVolume installed.
     */
    public void removeVolume() {
        BASS.BASS_ChannelRemoveFX(getChannelHandle(), autowahFx);
    }

    public void removeEcho() {
        BASS.BASS_ChannelRemoveFX(getChannelHandle(), echoFx);
    }

    public void setTrebleGain(float fTreble) {
        BASS_FX.BASS_BFX_BQF bfxBQF = new BASS_FX.BASS_BFX_BQF();
        BASS.BASS_FXGetParameters(trebleFx, bfxBQF);
        bfxBQF.fGain = EqualizerBandsFragment.levelToDb(fTreble);
        BASS.BASS_FXSetParameters(trebleFx, bfxBQF);
    }

    /**
     * Feedback = 0.0182 * level - 1, e.g. 0 gives -1 and 100 gives 0.82.
     */
    public void setAutowah(float fWet) {
        BASS_FX.BASS_BFX_AUTOWAH autowah = new BASS_FX.BASS_BFX_AUTOWAH();
        BASS.BASS_FXGetParameters(autowahFx, autowah);
        autowah.fFeedback = 0.0182f * fWet - 1f;
        BASS.BASS_FXSetParameters(autowahFx, autowah);
    }

    /**
     * Fixed attack, release and threshold. The gain is 7 - level / 10, e.g. 50 gives 2 and 70
     * gives 0.
     */
    public void enableCompressor(int channel, float fGain) {
        compressor2Fx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_COMPRESSOR2, 2);
        BASS_FX.BASS_BFX_COMPRESSOR2 compressor2 = new BASS_FX.BASS_BFX_COMPRESSOR2();
        BASS.BASS_FXGetParameters(compressor2Fx, compressor2);
        compressor2.fAttack = 5;
        compressor2.fRelease = 300;
        compressor2.fThreshold = -20;
        compressor2.fGain = 7f - fGain / 10f;
        BASS.BASS_FXSetParameters(compressor2Fx, compressor2);
    }

    public void removeCompressor() {
        BASS.BASS_ChannelRemoveFX(getChannelHandle(), compressor2Fx);
    }

    public void setCompressorGain(float fGain) {
        BASS_FX.BASS_BFX_COMPRESSOR2 compressor2 = new BASS_FX.BASS_BFX_COMPRESSOR2();
        BASS.BASS_FXGetParameters(compressor2Fx, compressor2);
        compressor2.fGain = 7f - fGain / 10f;
        BASS.BASS_FXSetParameters(compressor2Fx, compressor2);
    }

    /**
     * fPan 0..200 maps to -1..1, with 100 centered.
     */
    public void setChannelPan(float fPan, int channel) {
        BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_PAN, fPan / 100 - 1);
    }


    public void enableFlanger(int channel) {
        flangerFx = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_FLANGER, 1);
        setFlangerDepth(10);
    }

    private void setFlangerDepth(int depth) {
        BASS.BASS_DX8_FLANGER flanger = new BASS.BASS_DX8_FLANGER();
        BASS.BASS_FXGetParameters(flangerFx, flanger);
        flanger.fDepth = depth;
        BASS.BASS_FXSetParameters(flangerFx, flanger);
    }

    /**
     * Unless keepCurrent is set, the current channel is released first. If path maps to a file
     * that opens, a ChannelOwner is created and passed to BASS as the stream's user object.
     * Without a path or an output file, the stream is created with a null owner.
     */
    public BassChannel openUrl(Audio audio, String path, boolean fadeOut, boolean cacheFile, boolean keepCurrent) throws BassException {
        if (!keepCurrent) {
            this.release(fadeOut);
        }
        File file = null;
        if(path != null) {
            file = DownloadData.toFile(path, cacheFile);
        }
        FileChannel fileChannel = this.openOutput(file);
        ChannelOwner owner = null;
        if (fileChannel != null) {
            owner = new ChannelOwner(file, fileChannel, null, path, audio, listener);
        }
        int handle = checkHandle(BASS.BASS_StreamCreateURL(audio.getPath(), 0, 2097152, owner, null));
        // The output is discarded before throwError, which always throws.
        if (handle == 0) {
            discardOutput(file, fileChannel);
            throwError(audio);
        }
        BassChannel stream;
        try {
            stream = this.wrapStream(handle, keepCurrent, false, audio);
        } catch (BassException e) {
            // If wrapping fails, the raw URL handle is freed as a stream and the partial file is
            // removed before the exception is passed on.
            freeHandle(handle, false);
            discardOutput(file, fileChannel);
            throw e;
        }
        stream.updateFilePosition();
        // The owner and stream are linked only after wrapping succeeds, so a failed open leaves no
        // link.
        if (owner != null) {
            owner.setChannel(stream);
            stream.setParent(owner);
        }

        return stream;
    }

    /** Deletes a stream's partial output file and closes its channel. */
    private static void discardOutput(File file, FileChannel fileChannel) {
        // The channel is closed only when file is non-null. openOutput never returns a channel for
        // a null file, so no open channel is skipped.
        if(file != null) {
            file.delete();
            if(fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Frees the BASS engine and its plugins, then announces that the session is closed.
     */
    public void freeEngine() {
        BASS.BASS_Free();
        BASS.BASS_PluginFree(0);
        this.broadcastSessionClosed();
    }

    public void broadcastSessionClosed() {
        // Acts only while a session is held. Resetting the id lets the next createAudioTrack start
        // and announce a new session.
        if (audioSessionId != 0) {
            App app = App.getInstance();
            Intent intent = new Intent("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
            intent.putExtra("android.media.extra.PACKAGE_NAME", app.getPackageName());
            intent.putExtra("android.media.extra.AUDIO_SESSION", audioSessionId);
            intent.putExtra("android.media.extra.CONTENT_TYPE", 0);
            app.sendBroadcast(intent);

            audioSessionId = 0;
        }
    }

    private static void throwError(Audio audio) throws BassException {
        // The code is read at once, before any other BASS call can replace it. This method always
        // throws.
        int errorCode = BASS.BASS_ErrorGetCode();
        AppLog.logInfo("audio: onError called error = " + errorCode);
        throw new BassException(ErrorMessages.getPlaybackErrorMessage(audio, errorCode), errorCode);
    }

    /**
     * There are three paths. A new gapless stream goes through createMixer. With keepCurrent, the
     * raw handle is wrapped as it is, even with tempo on. Otherwise the handle may be replaced by
     * a tempo stream first.
     */
    private BassChannel wrapStream(int handle, boolean keepCurrent, boolean isMusic, Audio audio) throws BassException {
        BassChannel result;
        if (this.gaplessEnabled && !keepCurrent) {
            result = createMixer(handle, isMusic, audio);
        } else {
            if (!keepCurrent && this.tempoEnabled) {
                handle = createTempo(handle, isMusic, audio);
            }
            result = new BassChannel(handle, audioSessionId, callbacks);
        }
        return result;
    }

    private GaplessChannel createMixer(int handle, boolean isMusic, Audio audio) throws BassException {
        // The mixer is created at the source's own frequency and two channels, so the source is
        // added without a rate change.
        BASS.BASS_ChannelGetInfo(handle, channelInfo);
        int freq = channelInfo.freq;
        int mixer = checkHandle(BASSmix.BASS_Mixer_StreamCreate(freq, 2, 2162688));
        if (mixer == 0) {
            throwError(audio);
        }
        // The result of adding the source is only logged; a failure here does not stop the channel
        // from being built.
        boolean added = BASSmix.BASS_Mixer_StreamAddChannel(mixer, handle, 8388608);
        AppLog.logInfo("gapless: makeMix channel Was added = " + added);
        int output;
        if (this.tempoEnabled) {
            output = this.createTempo(mixer, isMusic, audio);
        } else {
            output = mixer;
        }

        // The GaplessChannel keeps the source, the mixer, the output handle (the tempo stream or
        // the mixer) and the frequency.
        return new GaplessChannel(handle, audioSessionId, callbacks, mixer, output, freq);
    }

    /**
     * Modules are returned unchanged even with tempo on. On failure, throwError throws, so a 0
     * handle is never returned.
     */
    private int createTempo(int handle, boolean isMusic, Audio audio) throws BassException {
        if(this.tempoEnabled && !isMusic) {
            handle = checkHandle(BASS_FX.BASS_FX_TempoCreate(handle, 65536));
            if(handle == 0) {
                throwError(audio);
            }
        }
        return handle;
    }

    /**
     * True when every gain is within ±0.6 dB, e.g. {0.5, -0.6} is flat and {0.7} is not. An empty
     * array counts as flat.
     */
    private static boolean allBandsFlat(float[] floatList) {
        boolean result = false;
        float[] levels = floatList;
        int count = floatList.length;

        for(int index = 0; index < count; ++index) {
            float levelBand = levels[index];
            if(Math.abs(levelBand) > 0.6f) {
                return result;
            }
        }
        result = true;

        return result;
    }

    /**
     * When the bands are flat, peakEqFx is only set to 0 and no remove call is made, so
     * setBandGain later builds a fresh equalizer.
     */
    private void applyAllEffects(int channel) {
        if (this.volumeLevel != 1f) {
            this.applyVolume(channel);
        }
        if (this.boostEnabled) {
            this.enableCompressorFx(channel);
        }

        if(allBandsFlat(bandGains)) {
            peakEqFx = 0;
        } else {
            this.setupEqualizer(channel);
        }
    }

    /**
     * Installs one equalizer holding twelve bands, centered from 29 Hz to 16 kHz with each center
     * roughly 1.7 to 1.8 times the previous one, and writes each gain from bandGains.
     */
    private void setupEqualizer(int channel) {
        this.peakEqFx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_PEAKEQ, 0);

        peakEqParams.lChannel = -1;
        peakEqParams.lBand = 0;
        peakEqParams.fBandwidth = 5f / 6f;
        peakEqParams.fCenter = 29;
        peakEqParams.fGain = bandGains[0];
        peakEqParams.fQ = 0;

        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);

        peakEqParams.lBand = 1;
        peakEqParams.fCenter = 52;
        peakEqParams.fGain = bandGains[1];
        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);

        peakEqParams.lBand = 2;
        peakEqParams.fCenter = 92;
        peakEqParams.fGain = bandGains[2];
        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);

        peakEqParams.lBand = 3;
        peakEqParams.fCenter = 164;
        peakEqParams.fGain = bandGains[3];
        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);

        peakEqParams.lBand = 4;
        peakEqParams.fCenter = 292;
        peakEqParams.fGain = bandGains[4];
        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);

        peakEqParams.lBand = 5;
        peakEqParams.fCenter = 520;
        peakEqParams.fGain = bandGains[5];
        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);

        peakEqParams.lBand = 6;
        peakEqParams.fCenter = 928;
        peakEqParams.fGain = bandGains[6];
        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);

        peakEqParams.lBand = 7;
        peakEqParams.fCenter = 1653;
        peakEqParams.fGain = bandGains[7];
        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);

        peakEqParams.lBand = 8;
        peakEqParams.fCenter = 2946;
        peakEqParams.fGain = bandGains[8];
        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);

        peakEqParams.lBand = 9;
        peakEqParams.fCenter = 5250;
        peakEqParams.fGain = bandGains[9];
        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);

        peakEqParams.lBand = 10;
        peakEqParams.fCenter = 9353;
        peakEqParams.fGain = bandGains[10];
        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);

        peakEqParams.lBand = 11;
        peakEqParams.fCenter = 16000;
        peakEqParams.fGain = bandGains[11];
        BASS.BASS_FXSetParameters(peakEqFx, peakEqParams);
    }

    /**
     * With boost on, the dB value is cut to two thirds, e.g. 6 becomes 4, matching what applyBoost
     * does to existing bands.
     */
    private float toBandGain(float value) {
        value = EqualizerBandsFragment.levelToDb(value);
        if (boostEnabled) {
            value = value * 2f / 3f;
        }
        return value;
    }

    /**
     * Fixed threshold, attack and release on every channel; the handle is kept for removeBoost.
     */
    private void enableCompressorFx(int channel) {
        compressorFx = BASS.BASS_ChannelSetFX(channel, BASS_FX.BASS_FX_BFX_COMPRESSOR, 2);

        BASS_FX.BASS_BFX_COMPRESSOR comp = new BASS_FX.BASS_BFX_COMPRESSOR();
        comp.lChannel = -1;
        comp.fThreshold = 0.89f;
        comp.fAttacktime = 20;
        comp.fReleasetime = 350;
        BASS.BASS_FXSetParameters(compressorFx, comp);
    }

    /**
     * Both modes compute level / 100 + 0.5, so 50 gives 1.0 and 100 gives 1.5. Pro mode also
     * multiplies values above 1 by 1.5, so 100 gives 2.25, while 40 stays at 0.9.
     */
    private float toVolume(float level) {
        float volume;
        if(proMode) {
            volume = level / 100f + 0.5f;
            if (volume > 1) {
                volume = volume * 1.5f;
            }
        } else {
            volume = level / 100f + 0.5f;
        }
        return volume;
    }

    /**
     * Updates the existing volumeFx in place; it does not add an effect.
     */
    private void setVolumeFx(float volume) {
        BASS_FX.BASS_BFX_VOLUME bfxVolume = new BASS_FX.BASS_BFX_VOLUME();
        bfxVolume.fVolume = volume;
        bfxVolume.lChannel = -1;
        BASS.BASS_FXSetParameters(volumeFx, bfxVolume);
    }

    /**
     * Opens the file for writing and truncates it. On failure the listener gets the message, the
     * error is logged and null is returned, so openUrl continues without an owner.
     */
    private FileChannel openOutput(File outputFile) {
        FileChannel result = null;
        if(outputFile != null) {
            try {
                result = new FileOutputStream(outputFile, false).getChannel();
            } catch (IOException e) {
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
                AppLog.logError(e);
            }
        }

        return result;
    }

    /**
     * Carries the BASS error code next to the message built by ErrorMessages.
     */
    public static class BassException extends Exception {

        private final int errorCode;

        public BassException(String reason, int errorCode) {
            super(reason);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
