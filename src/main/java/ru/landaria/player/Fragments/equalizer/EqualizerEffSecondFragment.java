/*
 * Drives the second effects page of the equalizer: a tone bar, a speed bar, an enhancer button and
 * three circular controls whose preference keys end in 22 to 24, each tied to a
 * PlayingService.bassPlayer effect. Moving a control sends its value to bassPlayer at once, while
 * preferences are written when a gesture ends or a button is pressed. Speed changes are also
 * reported to PlayingService.effectListener, if one is set, on release, on reset and on preset
 * changes. setEnabledState rebuilds every control from preferences, or from neutral values when
 * the page is disabled, and the static helpers let other code read the saved state and convert
 * speed progress into a factor.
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

public class EqualizerEffSecondFragment extends AbsEqFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        EqualizerDragListener
{
    View enableButton;
    SeekBar   speedSeekBar, toneSeekBar;
    List<CompoundCircleEqualizer> m_underEqSeek;
    TextView  speedValueText, toneValueText;
    TextView speedLabel, toneLabel;
    /**
     * Cached label colors, filled only when chartInverted is set in setEnabledState; while they
     * stay null, the label colors are left unchanged.
     */
    ColorStateList speedLabelColors, toneLabelColors;


    @Override
    public int getLayoutId() {
        return R.layout.equalizer_effects2;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void initViews(View view, Bundle b) {
        speedSeekBar = (SeekBar)view.findViewById(R.id.equal21);
        toneSeekBar = (SeekBar)view.findViewById(R.id.equal20);
        // View-state saving is turned off so both bars take their progress only from preferences
        // or presets.
        toneSeekBar.setSaveEnabled(false);
        speedSeekBar.setSaveEnabled(false);
        m_underEqSeek = new ArrayList<>();
        m_underEqSeek.add((CompoundCircleEqualizer) view.findViewById(R.id.seekEqual22));
        m_underEqSeek.add((CompoundCircleEqualizer) view.findViewById(R.id.seekEqual23));
        m_underEqSeek.add((CompoundCircleEqualizer)view.findViewById(R.id.seekEqual24));
        speedValueText = (TextView)view.findViewById(R.id.text21);
        toneValueText = (TextView)view.findViewById(R.id.text20);
        enableButton = view.findViewById(R.id.button25);
        enableButton.setOnClickListener(this);

        view.findViewById(R.id.textReset).setOnClickListener(this);
        for(CompoundCircleEqualizer seek:m_underEqSeek){
            seek.setListener(this);
        }
        speedSeekBar.setOnSeekBarChangeListener(this);
        toneSeekBar.setOnSeekBarChangeListener(this);
        toneLabel = (TextView) view.findViewById(R.id.textTone);
        speedLabel = (TextView) view.findViewById(R.id.textSpeed);
        toneSeekBar.setOnTouchListener(new MultiPressStateSetter(toneValueText, toneLabel, toneSeekBar));
        speedSeekBar.setOnTouchListener(new MultiPressStateSetter(speedValueText, speedLabel, speedSeekBar));
    }

    @Override
    protected View[] getSeekBars(){
        // Order matters to callers: tone bar, speed bar, then the three circles in index order.
        return new View[]{
                toneSeekBar,
                speedSeekBar,
                m_underEqSeek.get(0),
                m_underEqSeek.get(1),
                m_underEqSeek.get(2)
        };
    }
    /**
     * Returns four flags, "btn22" to "btn25"; the last key is the one setEnhancerState writes for
     * the enhancer button, while the first three belong to the circles.
     */
    public static boolean[] loadBandStates(SharedPreferences prefs){
        boolean[] res = new boolean[4];
        for (int i = 0; i < 4; i++){
            res[i] = prefs.getBoolean("btn" + (22+i), false);
        }
        return res;
    }

    // Progress 100 is normal speed; below it scales down to 0.3, above it scales up
    public static float toSpeedFactor(int progress){
        float speedFactor;
        // Above 100 each 50 steps add 1.0, so 150 gives 2.0 and 200 gives 3.0.
        if (progress > 100) {
            speedFactor= 1 + (progress - 100)/50.0f;
        }
        else if (progress < 100) {
            // Below 100 the factor starts at 0.3 for progress 0; 50 gives about 0.65 and 99 about
            // 0.993, so the factor reaches roughly 1 near 100.
            speedFactor = 0.3f + progress / 142.84f;
        }
        else{
            speedFactor = 1;
        }
        return speedFactor;
    }

    /**
     * Returns the three saved circle levels in circle order; a missing key reads as 0.
     */
    public static float[] loadBandLevels(SharedPreferences prefs){
        float[] res = new float[3];
        for(int i=0; i<3; i++){
            res[i] = prefs.getFloat("equalF" + (22+i), 0.0f);
        }
        return res;
    }

    @Override
    public void applyPreset(PresetData preset) {

        // Compared before the speed bar is moved, so the listener is told only when the preset
        // really changes the speed.
        if (PlayingService.effectListener != null && speedSeekBar.getProgress() != preset.band21) {
            PlayingService.effectListener.onEffectChanged(preset.band21);
        }
        // Only the controls are updated apart from the listener call above; no bassPlayer call or
        // preference write is made.
        toneSeekBar.setProgress(preset.band20);
        updateToneLabel(preset.band20);
        speedSeekBar.setProgress(preset.band21);
        updateSpeedLabel(preset.band21);
        m_underEqSeek.get(0).setProgress(preset.band22, false);
        m_underEqSeek.get(1).setProgress(preset.band23, false);
        m_underEqSeek.get(2).setProgress(preset.band24, false);
        // A circle's button shows as on exactly when its preset level is above zero.
        m_underEqSeek.get(0).setButtonSelected(preset.band22 > 0);
        m_underEqSeek.get(1).setButtonSelected(preset.band23 > 0);
        m_underEqSeek.get(2).setButtonSelected(preset.band24 > 0);
        enableButton.setSelected(preset.btn25);
    }

    @Override
    public void setEnabledState(boolean enabled) {
        boolean btn25 = false;
        // Neutral defaults used when disabled: tone and speed 100, enhancer off, all levels 0;
        // preferences are not read in that case.
        int tone = 100;
        int speed = 100;
        float[] levels;

        // Both label color sets are captured together, checked only through speedLabelColors, and
        // before any label update can tint them.
        if (chartInverted && speedLabelColors == null) {
            speedLabelColors = speedLabel.getTextColors();
            toneLabelColors = toneLabel.getTextColors();
        }

        if (enabled) {
            speed = preferences.getInt("equal21", 100);
            tone = preferences.getInt("equal20", 100);
            btn25 = preferences.getBoolean("btn25", false);
            levels = loadBandLevels(preferences);
        }
        else{
            levels = new float[m_underEqSeek.size()];
            Arrays.fill(levels, 0);
        }
        toneSeekBar.setEnabled(enabled);
        speedSeekBar.setEnabled(enabled);
        speedSeekBar.setProgress(speed);
        toneSeekBar.setProgress(tone);
        updateSpeedLabel(speed);
        updateToneLabel(tone);
        int size = m_underEqSeek.size();
        for (int i = 0; i < size; ++i) {
            CompoundCircleEqualizer seek = m_underEqSeek.get(i);
            seek.setEnabled(enabled);
            float level = levels[i];
            seek.setProgress(level, false);
            // The cast to int means a level below 1 leaves the button shown as off.
            seek.setButtonSelected((int)level > 0);
        }
        enableButton.setSelected(btn25);
    }
    @Override
    public void setBandsColorFilter(ColorFilter filter) {
        if (circleProgressUncolored) {
            for (CompoundCircleEqualizer seek : m_underEqSeek) {
                seek.setColorFilter(filter);
            }
        }
        if (seeksProgressColored) {
            applyThumbColorFilter(toneSeekBar, filter, thumbColored);
            applyThumbColorFilter(speedSeekBar, filter, thumbColored);
        }
    }
    private void updateSpeedLabel(int speed) {
        // Shown as a multiplier with two decimals, for example progress 150 shows "x2.00".
        speedValueText.setText(String.format("x%.2f", toSpeedFactor(speed)));
        // The label counts as active whenever the speed is off the bar's midpoint.
        boolean newState = speed != speedSeekBar.getMax() / 2;
        if (speedLabelColors != null && speedLabel.isActivated() != newState) {
            if (newState) {
                speedLabel.setTextColor(AbsMainActivity.currentColor);
            } else {
                speedLabel.setTextColor(speedLabelColors);
            }
        }
        speedLabel.setActivated(newState);
    }

    // Progress 0..200 is shown as -12..+12
    private void updateToneLabel(int tone){
        // Each progress step changes the shown value by 0.12, so 100 shows 0.0 and 125 shows 3.0.
        toneValueText.setText(String.format("%.1f", (tone * 3.0f)/25.0f - 12.0f));
        boolean newState = tone != toneSeekBar.getMax() / 2;
        if (toneLabelColors != null && toneLabel.isActivated() != newState) {
            if (newState) {
                toneLabel.setTextColor(AbsMainActivity.currentColor);
            } else {
                toneLabel.setTextColor(toneLabelColors);
            }
        }
        toneLabel.setActivated(newState);
    }

    @Override
    public void onClick(View v) {
        if (!isEqualizerEnabled()) {
            showEqualizerError();
        } else {
            int id = v.getId();
            if (id == R.id.textReset) {
                resetPreset();
            } else {
                setEnhancerState(!v.isSelected());
            }
            // The host is refreshed after both reset and the enhancer toggle, but not when the
            // equalizer is off.
            refreshHost();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags reach the player; programmatic setProgress calls are ignored here unless
        // called directly, as resetPreset does.
        if (fromUser) {
            int id = seekBar.getId();
            switch (id) {
                case R.id.equal20:
                    PlayingService.bassPlayer.setPreamp(progress, PlayingService.bassPlayer.getChannelHandle());
                    updateToneLabel(progress);
                    break;
                case R.id.equal21:
                    // The speed bar's progress is sent through setPan with the channel handle
                    // first, the reverse of the setPreamp argument order above.
                    PlayingService.bassPlayer.setPan(PlayingService.bassPlayer.getChannelHandle(), progress);
                    updateSpeedLabel(progress);
                    break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved on release. When the speed bar is released, the listener then gets its final
        // progress.
        EqualizerHostFragment.putBandInt(seekBar.getProgress(), EqualizerHostFragment.tagToInt(seekBar), preferences);
        // The listener is notified only after the value is saved, and only for the speed bar,
        // never the tone bar.
        refreshHost();
        if (PlayingService.effectListener != null && seekBar == speedSeekBar) {
            PlayingService.effectListener.onEffectChanged(seekBar.getProgress());
        }
    }

    @Override
    public ShowCaseDialog.ShowCaseMode getShowCaseMode() {

        return ShowCaseDialog.ShowCaseMode.EqualizerEff2;
    }


    @Override
    public void onDragStarted(CompoundCircleEqualizer seek) {
        // Touching a circle toggles its effect; -1 makes an enable reuse the saved level.
        boolean state     = seek.isButtonSelected();
        setBandState(seek, !state, -1);
    }

    @Override
    public void onAngleChanged(CompoundCircleEqualizer seek, float angle) {

        // Turning a circle to zero switches its effect off.
        if (isZero(angle)){
            setBandState(seek, false, angle);
        }
        else {
            boolean state = seek.isButtonSelected();
            // An active band only has its mix or amount adjusted, while an inactive band is
            // switched on at the current angle.
            if (state){
                int tag = seek.getTagInt();
                switch (tag)
                {

                    case 22:
                        // Tag 22 drives echo mix, 23 autowah and 24 reverb mix; other tags are
                        // ignored.
                        PlayingService.bassPlayer.setEchoMix(angle);
                        break;
                    case 23:
                        PlayingService.bassPlayer.setAutowah(angle);
                        break;
                    case 24:
                        PlayingService.bassPlayer.setReverbMix(angle);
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
        // Only the final angle is persisted; intermediate angles went only to the player.
        EqualizerHostFragment.putBandFloat(newAngle, seek.getTagInt(), preferences);
        refreshHost();
    }

    private void resetPreset() {

        // Neutral values: tone 100, speed 100, all circle levels 0 and the enhancer off.
        PresetData preset     = new PresetData(100, 100, 0.f, 0.f, 0.f, false);

        // Checked before the speed bar moves, so the listener hears of the reset only when the
        // speed actually changes.
        if (PlayingService.effectListener != null && speedSeekBar.getProgress() != preset.band21) {
            PlayingService.effectListener.onEffectChanged(preset.band21);
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (preset.band20 != toneSeekBar.getProgress()){
            toneSeekBar.setProgress(preset.band20);
            // Calling the listener method with fromUser true pushes the value to the player and
            // updates the label, which setProgress alone would not do.
            onProgressChanged(toneSeekBar, preset.band20, true);

            editor.putInt("equal20", preset.band20);

        }
        if (preset.band21 != speedSeekBar.getProgress()){
            speedSeekBar.setProgress(preset.band21);
            onProgressChanged(speedSeekBar, preset.band21, true);

            editor.putInt("equal21", preset.band21);

        }

        // Band levels are read from PresetData fields band22..band24
        for(int i=0; i<3; i++) {
            try {
                int tag = 22+i;
                CompoundCircleEqualizer seek = m_underEqSeek.get(i);
                // Reads the preset's band22 to band24 fields by name; a missing field ends in an
                // unchecked exception.
                Field f = PresetData.class.getDeclaredField("band"+tag);
                float progress = f.getFloat(preset);

                seek.setProgress(progress, false);
                editor.putFloat("equalF"+tag, progress);

                // The button is toggled whenever its state disagrees with the reset level, so it
                // ends up on exactly when the level is nonzero.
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
        // The tone, speed and level writes gathered above are committed together here.
        editor.commit();

        // The enhancer is switched off only if it is on, so no flanger removal is sent when it is
        // already off.
        if (enableButton.isSelected()) {
            setEnhancerState(false);
        }
        refreshHost();
    }

    /**
     * The enhancer flag is saved under "btn25" with commit, and the flanger effect is added or
     * removed to match.
     */
    private void setEnhancerState(boolean state){
        enableButton.setSelected(state);
        preferences.edit().putBoolean("btn25", state).commit();
        if (state){
            PlayingService.bassPlayer.enableFlanger(PlayingService.bassPlayer.getChannelHandle());
        }
        else{
            PlayingService.bassPlayer.removeFlanger();
        }

    }

    /**
     * Turns one circle's effect on or off: updates its button, saves "btn<tag>", then adds or
     * removes the matching bassPlayer effect; unlike the page's other handlers, it does not
     * refresh the host itself.
     */
    private void setBandState(CompoundCircleEqualizer seek, boolean state, float progress){

        int tag = seek.getTagInt();
        seek.setButtonSelected(state);
        preferences.edit().putBoolean("btn" + tag, state).commit();

        // -1 means "use the saved level"
        if (state && progress == -1){
            progress = preferences.getFloat("equalF"+tag, 0.0f);
        }

        // Tag 22 maps to echo, 23 to enableVolume or removeVolume and 24 to reverb; other tags
        // only have their flag saved.
        switch (tag)
        {
            case 22: if (state) PlayingService.bassPlayer.enableEcho(PlayingService.bassPlayer.getChannelHandle(),progress);
            else PlayingService.bassPlayer.removeEcho();
                break;
            case 23: if (state) PlayingService.bassPlayer.enableVolume(PlayingService.bassPlayer.getChannelHandle(), progress);
            else PlayingService.bassPlayer.removeVolume();
                break;
            case 24: if (state) PlayingService.bassPlayer.enableReverb(PlayingService.bassPlayer.getChannelHandle(), progress);
            else PlayingService.bassPlayer.removeReverb();
                break;
        }
    }
}
