/*
 * Drives the first effects page of the equalizer: a balance seek bar, a toggle button and four
 * circular band controls whose preference keys end in 16 to 19, each switching and tuning an
 * effect on PlayingService.bassPlayer. While the user moves a control, the value goes straight to
 * bassPlayer. The value is written to the shared preferences when the gesture ends, and
 * refreshHost is called after the write. setEnabledState rebuilds the controls from those saved
 * values, or shows neutral values when disabled. applyPreset and resetPreset take their values
 * from a PresetData, and the static loaders read saved levels and on/off states without needing an
 * instance.
 */
package ru.landaria.player.Fragments.equalizer;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Activities.ShowCaseDialog;
import ru.landaria.player.Datas.PresetData;
import ru.landaria.player.Helpers.MultiPressStateSetter;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Views.Compound.CompoundCircleEqualizer;
import ru.landaria.player.Views.Compound.EqualizerDragListener;

public class EqualizerEffFirstFragment extends AbsEqFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        EqualizerDragListener
{
    /**
     * Balance bar; while dragging, its progress is sent to setChannelPan, and resetPreset stores
     * it under "equal15", the key setEnabledState reads back.
     */
    SeekBar vBalansSeek;
    View vEnablePlus;
    TextView vBalansVal,vTextBalans;
    /**
     * Original colors of the balance label, captured in setEnabledState only when chartInverted is
     * set; while this stays null, the label's text color is never changed here.
     */
    ColorStateList vTextBalansColors;
    /**
     * Circle controls in index order 0 to 3; index i pairs with the preference suffix 16+i used by
     * the loaders, applyPreset and resetPreset.
     */
    List<CompoundCircleEqualizer> m_underEqSeek;

    @Override
    public int getLayoutId() {
        return R.layout.equalizer_effects1;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void initViews(View view, Bundle b) {

        m_underEqSeek = new ArrayList<>();

        vBalansSeek = (SeekBar) view.findViewById(R.id.equal15);
        // View-state saving is turned off so the bar's progress comes only from preferences or
        // presets, through setEnabledState and applyPreset.
        vBalansSeek.setSaveEnabled(false);
        m_underEqSeek.add((CompoundCircleEqualizer) view.findViewById(R.id.seekEqual16));
        m_underEqSeek.add((CompoundCircleEqualizer) view.findViewById(R.id.seekEqual17));
        m_underEqSeek.add((CompoundCircleEqualizer) view.findViewById(R.id.seekEqual18));
        m_underEqSeek.add((CompoundCircleEqualizer) view.findViewById(R.id.seekEqual19));
        vBalansVal = (TextView) view.findViewById(R.id.text15);
        vEnablePlus = view.findViewById(R.id.button14);
        vEnablePlus.setOnClickListener(this);
        view.findViewById(R.id.textReset).setOnClickListener(this);

        vBalansSeek.setOnSeekBarChangeListener(this);
        for(CompoundCircleEqualizer seek:m_underEqSeek){
            seek.setListener(this);
        }

        vTextBalans = (TextView) view.findViewById(R.id.textBalance);
        vBalansSeek.setOnTouchListener(new MultiPressStateSetter(vBalansVal, vTextBalans, vBalansSeek));

    }

    @Override
    protected String getPreferenceKey() {
        return "keyPrefEffects1ShowAlertBass";
    }

    @Override
    protected int getBassWarningMessageRes() {
        return R.string.enable_compressor;
    }

    @Override
    protected void onBassAlertDismissed(){
        // The second circle is the one whose enabled state drives setCompressorGain, so the
        // warning is dismissed by setting it to 50.
        CompoundCircleEqualizer circle = m_underEqSeek.get(1);
        circle.setProgress(50, false);

        // Saved before setBandState runs, so the level in preferences already matches the new
        // position.
        EqualizerHostFragment.putBandFloat(50, circle.getTagInt(), preferences);
        // If the band is off it is switched on at 50; if it is already on, only the gain changes,
        // which avoids removing and re-adding the effect.
        if (!circle.isButtonSelected()) {
            setBandState(circle, true, 50);
        } else {
            PlayingService.bassPlayer.setCompressorGain(50);
        }
    }

    /**
     * Returns the four saved circle levels in circle order; any missing key reads as 0.
     */
    public static float[] loadBandLevels(SharedPreferences prefs){
        float[] levels = new float[4];
        for ( int i = 0; i < 4; ++i) {
            levels[i] = prefs.getFloat("equalF" + (16+i), 0.0f);
        }
        return levels;
    }

    /**
     * Returns the four saved on/off flags ("btn16" to "btn19") in circle order; a missing key
     * reads as off.
     */
    public static boolean[] loadBandStates(SharedPreferences prefs){
        boolean[] states = new boolean[4];
        for (int i=0; i<4; ++i){
            int tag = 16 + i;
            states[i] = prefs.getBoolean("btn" + tag, false);
        }
        return states;
    }

    @Override
    protected View[] getSeekBars(){
        // The array has one spare slot, so toArray fills the circles first, and the balance bar
        // goes into the last slot.
        View[] arr = new View[m_underEqSeek.size()+1];
        m_underEqSeek.toArray(arr);
        arr[arr.length-1] = vBalansSeek;
        return arr;
    }

    @Override
    public void applyPreset(PresetData preset) {
        // Only the controls are updated here; no bassPlayer call or preference write is made.
        vEnablePlus.setSelected(preset.btn14);
        vBalansSeek.setProgress(preset.priority);
        updateBalanceLabel(preset.priority);
        m_underEqSeek.get(0).setProgress(preset.band16, false);
        m_underEqSeek.get(1).setProgress(preset.band17, false);
        m_underEqSeek.get(2).setProgress(preset.band18, false);
        m_underEqSeek.get(3).setProgress(preset.band19, false);
        // A circle's button shows as on exactly when its preset level is above zero.
        m_underEqSeek.get(0).setButtonSelected(preset.band16 > 0);
        m_underEqSeek.get(1).setButtonSelected(preset.band17 > 0);
        m_underEqSeek.get(2).setButtonSelected(preset.band18 > 0);
        m_underEqSeek.get(3).setButtonSelected(preset.band19 > 0);
    }

    @Override
    public void setEnabledState(boolean enabled) {
        // Neutral defaults used when disabled: balance 100, button off, all levels 0; preferences
        // are not touched in that case.
        int balance = 100;
        boolean btn14 = false;
        float levels[];

        // Colors are captured before updateBalanceLabel can tint the label, so the untinted colors
        // are the ones kept.
        if (chartInverted && vTextBalansColors == null) {
            vTextBalansColors = vTextBalans.getTextColors();
        }
        if (enabled) {
            btn14 = preferences.getBoolean("btn14", false);
            balance = preferences.getInt("equal15", 100);
            levels = loadBandLevels(preferences);
        }
        else{
            levels = new float[m_underEqSeek.size()];
            Arrays.fill(levels, 0);
        }

        vBalansSeek.setProgress(balance);
        vBalansSeek.setEnabled(enabled);
        updateBalanceLabel(balance);
        vEnablePlus.setSelected(btn14);
        for (int i = 0; i < m_underEqSeek.size(); ++i) {
            float level      = levels[i];
            CompoundCircleEqualizer seek = m_underEqSeek.get(i);

            seek.setEnabled(enabled);
            seek.setProgress(level, false);
            // The level is cast to int before the test, so a level such as 0.4 shows the button as
            // off.
            seek.setButtonSelected((int)level > 0);
        }
    }

    @Override
    public void setBandsColorFilter(ColorFilter filter) {
        // Circles take the filter only when circleProgressUncolored is set, and the balance bar's
        // thumb only when seeksProgressColored is set.
        if (circleProgressUncolored) {
            for (CompoundCircleEqualizer seek : m_underEqSeek) {
                seek.setColorFilter(filter);
            }
        }
        if (seeksProgressColored) {
            applyThumbColorFilter(vBalansSeek, filter, thumbColored);
        }
        // The balance label is recolored only while it is marked active, meaning the balance is
        // off center.
        if (vTextBalansColors != null && vTextBalans.isActivated()) {
            vTextBalans.setTextColor(AbsMainActivity.currentColor);
        }
    }

    /**
     * Shows the distance from the center of the bar without a sign; with a max of 200, progress
     * 130 and progress 70 both show 30, and only progress 100 leaves the label inactive.
     */
    private void updateBalanceLabel(int balance){
        int max       = vBalansSeek.getMax();
        vBalansVal.setText(String.valueOf(Math.abs((balance - max / 2))));
        boolean newActiveState = (balance != max / 2);
        // The color is switched only when the active state actually flips, and only if original
        // colors were cached for restoring.
        if (vTextBalansColors != null && vTextBalans.isActivated() != newActiveState) {
            if (newActiveState) {
                vTextBalans.setTextColor(AbsMainActivity.currentColor);
            } else {
                vTextBalans.setTextColor(vTextBalansColors);
            }
        }
        vTextBalans.setActivated(newActiveState);
    }

    @Override
    public void onClick(View v) {
        // When the equalizer is off, both reset and the toggle button are refused with an error
        // instead.
        if (!isEqualizerEnabled()) {
            showEqualizerError();
        } else {
            int id = v.getId();
            if (id == R.id.textReset) {
                resetPreset();
            } else {
                refreshHost();
                setButtonState(v, !v.isSelected());
            }
        }
    }

    private void setButtonState(View b, boolean state){
        b.setSelected(state);
        // The toggle is saved with commit and pushed to the player as setDamp at the same moment,
        // so preferences and sound stay in step.
        preferences.edit().putBoolean("btn14", state).commit();
        PlayingService.bassPlayer.setDamp(state);
    }

    /**
     * Turns one circle's effect on or off: updates its button, saves "btn<tag>", then adds or
     * removes the matching bassPlayer effect.
     */
    private void setBandState(CompoundCircleEqualizer seek, boolean b, float progress){
        seek.setButtonSelected(b);
        int tag = seek.getTagInt();
        preferences.edit().putBoolean("btn" + tag, b).commit();

        // -1 means "use the saved level"
        if (b && progress == -1){
            progress = preferences.getFloat("equalF"+tag, 0.0f);
        }

        // Tag 16 is bass boost, 17 compressor, 18 mid and 19 treble; any other tag only has its
        // flag saved.
        switch (tag)
        {
            case 16: if (b) PlayingService.bassPlayer.enableBassBoost(PlayingService.bassPlayer.getChannelHandle(), progress);
            else PlayingService.bassPlayer.removeBass();
                break;
            case 17: if (b) PlayingService.bassPlayer.enableCompressor(PlayingService.bassPlayer.getChannelHandle(), progress);
            else PlayingService.bassPlayer.removeCompressor();
                break;
            case 18: if (b) PlayingService.bassPlayer.enableMid(PlayingService.bassPlayer.getChannelHandle(), progress);
            else PlayingService.bassPlayer.removeMid();
                break;
            case 19: if (b) PlayingService.bassPlayer.enableTreble(PlayingService.bassPlayer.getChannelHandle(), progress);
            else PlayingService.bassPlayer.removeTreble();
                break;
        }

        refreshHost();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are applied; programmatic setProgress calls from presets or
        // setEnabledState do not reach the player here.
        if (fromUser) {
            PlayingService.bassPlayer.setChannelPan(progress, PlayingService.bassPlayer.getChannelHandle());
            updateBalanceLabel(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The balance is saved only on release, not on every step of the drag.
        EqualizerHostFragment.putBandInt(seekBar.getProgress(), EqualizerHostFragment.tagToInt(seekBar), preferences);
        refreshHost();
    }

    @Override
    public ShowCaseDialog.ShowCaseMode getShowCaseMode() {
        return ShowCaseDialog.ShowCaseMode.EqualizerEff1;
    }

    @Override
    public void onDragStarted(CompoundCircleEqualizer seek) {
        // Touching a circle toggles its effect; passing -1 makes an enable reuse the level saved
        // in preferences.
        setBandState(seek, !seek.isButtonSelected(), -1);
    }

    @Override
    public void onAngleChanged(CompoundCircleEqualizer seek, float angle) {
        // Turning a circle to zero switches its effect off instead of leaving it on at zero gain.
        if (isZero(angle)){
            setBandState(seek, false, angle);
        }
        else {
            boolean state = seek.isButtonSelected();
            // An active band only has its gain adjusted, while an inactive band is switched on at
            // the current angle.
            if (state){
                int tag = seek.getTagInt();
                switch (tag)
                {

                    case 16: PlayingService.bassPlayer.setBassGain(angle);
                        break;
                    case 17: PlayingService.bassPlayer.setCompressorGain(angle);
                        break;
                    case 18: PlayingService.bassPlayer.setMidGain(angle);
                        break;
                    case 19: PlayingService.bassPlayer.setTrebleGain(angle);
                        break;
                    default:
                        break;
                }
            }
            else{
                setBandState(seek, true, angle);
            }
        }
    }

    @Override
    public void onAngleFinished(CompoundCircleEqualizer seek, float newAngle) {
        // The final angle is saved only when the drag ends; the intermediate angles only reach the
        // player.
        EqualizerHostFragment.putBandFloat(newAngle, seek.getTagInt(), preferences);
        refreshHost();
        // Warns when the bass circle ends above 50 while the second circle is below 50, for
        // example bass 70 with compressor 30, and only if showBassAlert is set.
        if (showBassAlert && newAngle > 50 && seek.getTagInt() == 16 && newAngle >= 50 && m_underEqSeek.get(1).getProgress() < 50)
        {
            showBassWarning();
        }
    }

    /**
     * Returns every control to its neutral state (button off, balance 100, levels 0) and applies
     * each change to the player.
     */
    private void resetPreset(){
        PresetData preset = new PresetData(false, 100, 0.f, 0.f, 0.f, 0.f);
        SharedPreferences.Editor editor = preferences.edit();
        // Each part is applied only if it differs from the current state, so unchanged effects are
        // not re-sent.
        if (preset.btn14 != vEnablePlus.isSelected()) {
            editor.putBoolean("btn14", preset.btn14).commit();
            setButtonState(vEnablePlus, preset.btn14);
        }
        if (preset.priority != vBalansSeek.getProgress()) {
            vBalansSeek.setProgress(preset.priority);
            updateBalanceLabel(preset.priority);
            PlayingService.bassPlayer.setChannelPan(preset.priority, PlayingService.bassPlayer.getChannelHandle());

            editor.putInt("equal15", preset.priority);

        }
        // Band levels are read from PresetData fields band16..band19
        for(int i=0; i<4; i++) {
            try {
                int tag = 16+i;
                CompoundCircleEqualizer seek = m_underEqSeek.get(i);
                // Reads the preset's band16 to band19 fields by name; if such a field is renamed
                // or missing, the resulting exception is rethrown unchecked.
                Field f = PresetData.class.getDeclaredField("band"+tag);
                float progress = f.getFloat(preset);

                seek.setProgress(progress, false);
                editor.putFloat("equalF"+tag, progress);

                // When the level is zero but the button is on, or the level is nonzero but the
                // button is off, the button is toggled so that it is on exactly when the level is
                // nonzero.
                boolean newState = progress == 0;
                if (newState == seek.isButtonSelected()) {
                    setBandState(seek, !seek.isButtonSelected(), -1.0f);
                }
            } catch (NoSuchFieldException e1) {
                throw new RuntimeException(e1);
            } catch (IllegalAccessException e1) {
                throw new RuntimeException(e1);
            }
        }
        // All level and balance writes gathered above are committed together in this single call.
        editor.commit();

    }

}
