package ru.landaria.player.Fragments.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import ru.landaria.player.Activities.EqualizerActivity;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.MenuItem;
import ru.landaria.player.Dialogs.AlertDialog;
import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Dialogs.PresetsDialog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Views.Compound.CompoundCircleEqualizer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EqualizerScreenTest.RealTabHost.class, EqualizerScreenTest.RealTabSpec.class})
public class EqualizerScreenTest {
    /** Robolectric's own TabHost and TabSpec shadows keep tabs apart from the TabWidget; the real class runs instead. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<EqualizerActivity> controller;
    private EqualizerHostFragment host;
    private SharedPreferences prefs;
    private int channel;
    private File wav;

    @Before
    public void openTrackAndScreen() throws Exception {
        wav = folder.newFile("silence.wav");
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[176400]), format, 44100),
                AudioFileFormat.Type.WAVE, wav);
        openTrack();
        prefs = App.getPreferences();
        controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
        host = hostOf(controller.get());
    }

    /** A new channel for the track, with the saved effects applied as the player does. */
    private void openTrack() throws Exception {
        PlayingService.bassPlayer.currentChannel = PlayingService.bassPlayer.open(new Audio(wav.getPath()), false, false);
        PlayingService.bassPlayer.applyEffects();
        channel = PlayingService.bassPlayer.getChannelHandle();
    }

    private static EqualizerHostFragment hostOf(EqualizerActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (EqualizerHostFragment) activity.getSupportFragmentManager().findFragmentByTag("equalizerFragment");
    }

    private AbsEqFragment page(int index) {
        host.tabHost.setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idle();
        return host.getCurrentFragment();
    }

    /** The effect set on the channel last: a probe effect gets the next handle. */
    private int newestFx() {
        int probe = BASS.BASS_ChannelSetFX(channel, 0, 0);
        BASS.BASS_ChannelRemoveFX(channel, probe);
        return probe - 1;
    }

    private float attribute(int attrib) {
        BASS.FloatValue value = new BASS.FloatValue();
        BASS.BASS_ChannelGetAttribute(channel, attrib, value);
        return value.value;
    }

    @Test
    public void opensWithItsThreePagesAndTheMenuOnEqualizer() {
        assertEquals(3, host.tabHost.getTabWidget().getTabCount());
        assertTrue(page(0) instanceof EqualizerBandsFragment);
        assertTrue(page(1) instanceof EqualizerEffFirstFragment);
        assertTrue(page(2) instanceof EqualizerEffSecondFragment);
        assertEquals(MenuItem.Equalizer, controller.get().menuFragment.getSelectedItem());

        // Leaving the screen drops the host from the activity's colour listeners.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertFalse(((java.util.Set<?>) ReflectionHelpers.getField(controller.get(), "coverListeners")).contains(host));
    }

    @Test
    public void bandDragSetsThePeakEqAndProModeRaisesThePreamp() {
        EqualizerBandsFragment bands = (EqualizerBandsFragment) page(0);
        SeekBar band0 = (SeekBar) bands.bandSeekBars.get(0);
        band0.setProgress(80);
        bands.onProgressChanged(band0, 80, true);
        bands.onStopTrackingTouch(band0);

        BASS_FX.BASS_BFX_PEAKEQ eq = new BASS_FX.BASS_BFX_PEAKEQ();
        eq.lBand = 0;
        assertTrue(BASS.BASS_FXGetParameters(newestFx(), eq));
        assertEquals(29f, eq.fCenter, 0f);
        assertEquals(9f, eq.fGain, 0.01f);
        assertEquals(80, prefs.getInt("equal0", 50));

        bands.proToggleView.performClick();
        bands.preampSeekBar.setProgress(80);
        shadowOf(bands.preampSeekBar).getOnSeekBarChangeListener().onProgressChanged(bands.preampSeekBar, 80, true);
        BASS_FX.BASS_BFX_VOLUME volume = new BASS_FX.BASS_BFX_VOLUME();
        assertTrue(BASS.BASS_FXGetParameters(newestFx(), volume));
        // 80 gives 1.3, and pro mode lifts it by half again.
        assertEquals(1.95f, volume.fVolume, 0.001f);
        assertTrue(prefs.getBoolean("btnPro", false));

        // The chart's level line (drawn after the middle line) shows preamp 80 above the middle.
        final java.util.List<Float> lineYs = new java.util.ArrayList<>();
        bands.chartView.draw(new android.graphics.Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, android.graphics.Paint paint) {
                lineYs.add(y0);
            }
        });
        assertTrue(lineYs.get(1) < lineYs.get(0));
    }

    @Test
    public void bassWarningOpensAndItsButtonTurnsTheLimitOn() {
        EqualizerBandsFragment bands = (EqualizerBandsFragment) page(0);
        SeekBar band0 = (SeekBar) bands.bandSeekBars.get(0);
        band0.setProgress(80);
        bands.onStopTrackingTouch(band0);
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        AlertDialog dialog = (AlertDialog) fm.findFragmentByTag("AlertBassDialog");
        Button sure = (Button) dialog.getView().findViewById(R.id.buttonSure);
        assertEquals(controller.get().getString(R.string.enable_limit), sure.getText().toString());

        sure.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bands.toggle13View.isSelected());
        assertNull(fm.findFragmentByTag("AlertBassDialog"));
    }

    @Test
    public void speedSetForOneTrackHoldsOnTheNext() throws Exception {
        EqualizerEffSecondFragment second = (EqualizerEffSecondFragment) page(2);
        second.speedSeekBar.setProgress(200);
        second.onProgressChanged(second.speedSeekBar, 200, true);
        second.onStopTrackingTouch(second.speedSeekBar);

        openTrack();
        assertEquals(100f, attribute(65536), 0.001f);
    }

    @Test
    public void effectControlsSetTheirEffectsAndOffRemovesThem() {
        EqualizerEffFirstFragment first = (EqualizerEffFirstFragment) page(1);
        CompoundCircleEqualizer bass = first.m_underEqSeek.get(0);
        first.onAngleChanged(bass, 70);
        int bassFx = newestFx();
        BASS_FX.BASS_BFX_BQF shelf = new BASS_FX.BASS_BFX_BQF();
        assertTrue(BASS.BASS_FXGetParameters(bassFx, shelf));
        assertEquals(BASS_FX.BASS_BFX_BQF_LOWSHELF, shelf.lFilter);
        assertEquals(6f, shelf.fGain, 0.01f);
        first.onAngleChanged(bass, 0);
        assertFalse(BASS.BASS_FXGetParameters(bassFx, shelf));
        assertFalse(prefs.getBoolean("btn16", true));

        first.onProgressChanged(first.vBalansSeek, 150, true);
        assertEquals(0.5f, attribute(BASS.BASS_ATTRIB_PAN), 0.001f);

        EqualizerEffSecondFragment second = (EqualizerEffSecondFragment) page(2);
        second.onProgressChanged(second.toneSeekBar, 150, true);
        second.onProgressChanged(second.speedSeekBar, 150, true);
        assertEquals(6f, attribute(65537), 0.001f);
        assertEquals(50f, attribute(65536), 0.001f);

        second.enableButton.performClick();
        int flangerFx = newestFx();
        BASS.BASS_DX8_FLANGER flanger = new BASS.BASS_DX8_FLANGER();
        assertTrue(BASS.BASS_FXGetParameters(flangerFx, flanger));
        assertEquals(10f, flanger.fDepth, 0f);
        second.enableButton.performClick();
        assertFalse(BASS.BASS_FXGetParameters(flangerFx, flanger));
    }

    @Test
    public void presetsAreSavedChosenDeletedAndKeptOverARestart() {
        PlayerDatabase db = PlayerDatabase.getInstance();
        host.onSelected("Mine");
        assertTrue(db.hasPreset("Mine"));
        assertEquals("Mine", prefs.getString("preset_name", null));

        // An empty name stands for the hint, which is refused once a preset has that name.
        host.onSelected(controller.get().getString(R.string.new_preset));
        host.onOptionsItemSelected(new RoboMenuItem(R.id.itemNewPlaylist));
        shadowOf(Looper.getMainLooper()).idle();
        NewPlaylistDialog nameDialog = (NewPlaylistDialog) controller.get().getSupportFragmentManager().findFragmentByTag("NewPlaylistDialog");
        ((EditText) nameDialog.getView().findViewById(R.id.editNewPlaylist)).setText("");
        nameDialog.getView().findViewById(R.id.buttonSaveNewDialog).performClick();
        assertEquals(controller.get().getString(R.string.already_exist),
                ((TextView) nameDialog.getView().findViewById(R.id.textDialogWrongName)).getText().toString());

        host.onClick(host.presetTitle);
        shadowOf(Looper.getMainLooper()).idle();
        PresetsDialog dialog = (PresetsDialog) host.getFragmentManager().findFragmentByTag("PresetsDialog");
        ListView list = (ListView) dialog.getView().findViewById(R.id.listView);
        // The dialog lists the presets in the database's order.
        java.util.List<ru.landaria.player.Datas.PresetData> presets = db.getPresets();
        assertEquals(presets.size(), list.getAdapter().getCount());
        int mine = -1, bassAndTreble = -1;
        for (int i = 0; i < presets.size(); i++) {
            String name = presets.get(i).name;
            if (name.equals("Mine")) mine = i;
            if (name.equals("Bass&Treble")) bassAndTreble = i;
        }
        list.getAdapter().getView(mine, null, list).findViewById(R.id.imageClose).performClick();
        assertFalse(db.hasPreset("Mine"));
        list.performItemClick(null, bassAndTreble - (mine < bassAndTreble ? 1 : 0), 0);
        assertEquals("Bass&Treble", prefs.getString("preset_name", null));
        assertEquals(86, prefs.getInt("equal0", 50));

        controller.recreate();
        host = hostOf(controller.get());
        assertEquals("Bass&Treble", host.presetTitle.getText().toString());

        // fractional effect levels load as saved
        db.addPreset("Half", 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, false, false, 100,
                12.5f, 0, 0, 0, 100, 100, 0, 0, 0.5f, false, false);
        for (ru.landaria.player.Datas.PresetData preset : db.getPresets())
            if (preset.name.equals("Half")) {
                assertEquals(12.5f, preset.band16, 0);
                assertEquals(0.5f, preset.band24, 0);
            }
    }

    @Test
    public void systemEqualizerOpensOnlyWithTheInAppOneOff() {
        EqualizerActivity activity = controller.get();
        host.onOptionsItemSelected(new RoboMenuItem(486480));
        assertEquals(activity.getString(R.string.equalizer_disable_to_use_system), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        host.onOptionsItemSelected(new RoboMenuItem(948753));
        host.onOptionsItemSelected(new RoboMenuItem(486480));
        assertFalse(prefs.getBoolean("equalizer", true));
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
