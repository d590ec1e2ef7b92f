/*
 * Band equalizer tab with twelve band seek bars, a preamp seek bar, dB labels, a chart and two
 * toggles. Levels run 0–100 and are stored as "equal0"–"equal12" (index 12 is the preamp), with 50
 * as the neutral default and 0 dB. Dragging a band updates the chart, its label and the player's
 * gain live. The value is saved through the host only on release, and that is also when the bass
 * warning may be raised. Reset, the 13 toggle and the pro toggle write their preferences, update
 * the player at once and then mark the host as changed.
 */
package ru.landaria.player.Fragments.equalizer;

import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Activities.ShowCaseDialog;
import ru.landaria.player.Datas.PresetData;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.MultiPressStateSetter;
import ru.landaria.player.Helpers.ParentPressStateSetter;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Views.ChartView;
import ru.landaria.player.utils.ResourceUtils;

public class EqualizerBandsFragment extends AbsEqFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Holds the twelve band seek bars; list position is the band index and matches the tag read by
     * tagToInt.
     */
    List bandSeekBars;
    /**
     * Parallel to bandSeekBars: label i shows the dB value of band i.
     */
    List bandLabels;

    ChartView chartView;
    SeekBar preampSeekBar;
    View toggle13View;
    View proToggleView;
    boolean secondaryColored;
    /**
     * Set in onViewCreated when the theme gives a constant graph colour and secondary colouring is
     * off; it then stops setBandsColorFilter from recolouring the chart.
     */
    boolean chartLevelOnly;

    /**
     * Listens only on the preamp seek bar: user drags set the player volume and the chart level
     * live. On release it uses the fragment's onStopTrackingTouch, so the bar's tag decides which
     * key is saved.
     */
    private final SeekBar.OnSeekBarChangeListener bandSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                PlayingService.bassPlayer.setVolume((float) progress);
                chartView.setLevel(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            EqualizerBandsFragment.this.onStopTrackingTouch(seekBar);
        }
    };

    /**
     * Returns thirteen levels, the last being the preamp; any missing key gives 50.
     */
    public static int[] loadBandLevels(SharedPreferences preferences) {
        return new int[]{
                preferences.getInt("equal0", 50),
                preferences.getInt("equal1", 50),
                preferences.getInt("equal2", 50),
                preferences.getInt("equal3", 50),
                preferences.getInt("equal4", 50),
                preferences.getInt("equal5", 50),
                preferences.getInt("equal6", 50),
                preferences.getInt("equal7", 50),
                preferences.getInt("equal8", 50),
                preferences.getInt("equal9", 50),
                preferences.getInt("equal10", 50),
                preferences.getInt("equal11", 50),
                preferences.getInt("equal12", 50)
        };
    }

    /**
     * Maps a 0–100 level linearly to ±15 dB: 0 → -15, 50 → 0, 100 → 15, 60 → 3.
     */
    public static float levelToDb (float level) {
        return 3.0F * level / 10.0F - 15F;
    }
    @Override
    public ShowCaseDialog.ShowCaseMode getShowCaseMode() {
        return ShowCaseDialog.ShowCaseMode.EqualizerBands;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        secondaryColored = ResourceUtils.getBoolean2(R.attr.equalizer_graph_secondary_colored, getActivity());
        int constantColor = ResourceUtils.resolveAttrResId(R.attr.equalizer_graph_constant_color, getActivity());
        // Chart colours are overridden only when the theme defines a constant colour; the level
        // colour falls back to it when not set.
        if (constantColor != 0) {
            chartLevelOnly = !secondaryColored;
            int levelColor = ResourceUtils.resolveAttrResId(R.attr.equalizer_graph_level_color, getActivity());
            chartView.setColors(
                    getResources().getColor(constantColor),
                    getResources().getColor(levelColor == 0 ? constantColor : levelColor),
                    chartLevelOnly);
            int levelForeground = ResourceUtils.resolveAttrResId(R.attr.equalizer_graph_level_foreground, getActivity());
            AppLog.logInfo("equalizer foreground id = " + levelForeground);
            if (levelForeground != 0) {
                chartView.setLevelForeground(ContextCompat.getDrawable(getActivity(), levelForeground));
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.equalizer_bands;
    }

    @Override
    public void setBandsColorFilter(ColorFilter colorFilter) {
        // The preamp goes through applyThumbColorFilter, which tints only the background layer of
        // a LayerDrawable thumb; band thumbs are tinted whole.
        if (seeksProgressColored) {
            applyThumbColorFilter(preampSeekBar, colorFilter, thumbColored);
            for (int i = 0; i < 12; i++) {
                SeekBar bar = (SeekBar) bandSeekBars.get(i);
                if (thumbColored) {
                    getThumb(bar).setColorFilter(colorFilter);
                }
                ((LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).setColorFilter(colorFilter);
            }
        }

        // Unless the chart is level-only, it follows the current accent colour on every filter
        // change.
        if (!chartLevelOnly) {
            chartView.setColors(AbsMainActivity.currentColor, AbsMainActivity.currentColor, secondaryColored);
        }
    }

    @Override
    public void setEnabledState(boolean selected) {
        int[] bandValues;
        boolean toggle13State;
        boolean proToggleState;

        // When disabled, the controls show a flat 50 with both toggles off; preferences and the
        // player are not changed.
        if (selected) {
            bandValues = loadBandLevels(preferences);
            toggle13State = preferences.getBoolean("btn13", false);
            proToggleState = preferences.getBoolean("btnPro", false);
        } else {
            bandValues = new int[13];
            Arrays.fill(bandValues, 50);
            toggle13State = proToggleState = false;
        }

        updateChart(bandValues);

        for (int i = 0; i < 12; i++) {
            SeekBar bar = (SeekBar) bandSeekBars.get(i);
            bar.setEnabled(selected);
            int progress = bandValues[i];
            bar.setProgress(progress);
            ((TextView) bandLabels.get(i)).setText(formatDb(progress));
        }

        toggle13View.setSelected(toggle13State);
        proToggleView.setSelected(proToggleState);

        preampSeekBar.setProgress(bandValues[12]);
        preampSeekBar.setEnabled(selected);


    }
    @Override
    public void applyPreset(PresetData preset) {
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < 12; ++i) {
            try {
                int value = (Integer) preset.getClass().getDeclaredField("band" + i).get(preset);
                ((SeekBar) bandSeekBars.get(i)).setProgress(value);
                ((TextView) bandLabels.get(i)).setText(formatDb(value));

                // Chart x is the band index and y is the raw 0–100 level.
                points.add(new PointF(i, value));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (NoSuchFieldException e) {
                throw new IllegalStateException(e);
            }
        }

        preampSeekBar.setProgress(preset.band12);
        chartView.setPoints(points, preset.band12);
        toggle13View.setSelected(preset.btn13);
        // The pro toggle mirrors the preset's isDefault flag.
        proToggleView.setSelected(preset.isDefault);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags reach the player; setProgress calls from setEnabledState or applyPreset
        // do not change the gain.
        if (fromUser) {
            int index = EqualizerHostFragment.tagToInt(seekBar);
            chartView.setPoint(index, new PointF(index, progress));
            ((TextView) bandLabels.get(index)).setText(formatDb(progress));
            PlayingService.bassPlayer.setBandGain((float)progress, index);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { //nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int bandIndex = EqualizerHostFragment.tagToInt(seekBar);
        // Saved only when the touch ends, so a drag costs one preference write.
        EqualizerHostFragment.putBandInt(seekBar.getProgress(), bandIndex, preferences);
        refreshHost();

        // Warns only while boost is off and one of bands 0–2 is above 66: 66 is 4.8 dB, 67 is 5.1
        // dB. Any other band, including the preamp (tag 12), never warns.
        if (showBassAlert && !toggle13View.isSelected() && seekBar.getProgress() > 66 && (bandIndex == 0 || bandIndex == 1 || bandIndex == 2)) {
            showBassWarning();

        }
    }

    @Override
    public void onClick(View v) {
        // While the equalizer is disabled, every tap only shows the error toast.
        if (isEqualizerEnabled()) {
            switch (v.getId()) {

                case R.id.textReset:
                    resetBands();
                    break;

                case R.id.button13:
                    setToggle13(!v.isSelected());
                    break;
                case R.id.textPro:
                    setProState(!v.isSelected());
                default:
                    break;
            }
        } else {
            showEqualizerError();
        }
    }

    @Override
    protected String getPreferenceKey() {
        return "keyPrefBandsShowAlertBass";
    }

    /**
     * Confirming the warning turns the 13 toggle on if it is off.
     */
    @Override
    protected void onBassAlertDismissed() {
        if (!toggle13View.isSelected()) {
            setToggle13(true);
        }
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        // Insertion order sets each band's index, so it must match the seek bars' tags and the
        // "equalN" keys.
        bandSeekBars = new ArrayList();
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual0));
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual1));
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual2));
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual3));
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual4));
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual5));
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual6));
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual7));
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual8));
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual9));
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual10));
        bandSeekBars.add((SeekBar) view.findViewById(R.id.seekEqual11));

        bandLabels = new ArrayList();
        bandLabels.add((TextView) view.findViewById(R.id.textDb0));
        bandLabels.add((TextView) view.findViewById(R.id.textDb1));
        bandLabels.add((TextView) view.findViewById(R.id.textDb2));
        bandLabels.add((TextView) view.findViewById(R.id.textDb3));
        bandLabels.add((TextView) view.findViewById(R.id.textDb4));
        bandLabels.add((TextView) view.findViewById(R.id.textDb5));
        bandLabels.add((TextView) view.findViewById(R.id.textDb6));
        bandLabels.add((TextView) view.findViewById(R.id.textDb7));
        bandLabels.add((TextView) view.findViewById(R.id.textDb8));
        bandLabels.add((TextView) view.findViewById(R.id.textDb9));
        bandLabels.add((TextView) view.findViewById(R.id.textDb10));
        bandLabels.add((TextView) view.findViewById(R.id.textDb11));

        proToggleView = view.findViewById(R.id.textPro);
        proToggleView.setOnClickListener(this);

        chartView = (ChartView) view.findViewById(R.id.chart_view);

        preampSeekBar = (SeekBar) view.findViewById(R.id.seekEqual12);
        preampSeekBar.setOnSeekBarChangeListener(this.bandSeekListener);
        toggle13View = view.findViewById(R.id.button13);
        toggle13View.setOnClickListener(this);

        View preampLabel = view.findViewById(R.id.textPreamp);

        view.findViewById(R.id.textReset).setOnClickListener(this);

        for (int i = 0; i < 12; i++) {
            SeekBar bar = (SeekBar) bandSeekBars.get(i);
            // Automatic view-state restore is off; values come from preferences through
            // setEnabledState in onActivityCreated.
            bar.setSaveEnabled(false);
            bar.setOnTouchListener(new ParentPressStateSetter());
            bar.setOnSeekBarChangeListener(this);
        }

        preampSeekBar.setSaveEnabled(false);
        preampSeekBar.setOnTouchListener(new MultiPressStateSetter(preampSeekBar, preampLabel));

        setupBandsLayout(view);
    }

    @Override
    protected View[] getSeekBars() {
        // toArray fills slots 0–11 from the list, and slot 12 is then set to the preamp.
        SeekBar[] arr = new SeekBar[13];
        bandSeekBars.toArray(arr);
        arr[12] = preampSeekBar;
        return arr;
    }

    /**
     * ±15 dB are written out exactly; other values are rounded by "%.0f", e.g. level 55 → 1.5 → "2
     * db".
     */
    private static String formatDb(int value) {
        float db = levelToDb(value);
        return db == 15.0F ? "15 db" : (db == -15.0F ? "-15 db" : String.format("%.0f db", Float.valueOf(db)));
    }

    private boolean isTallScreen() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        AppLog.logInfo("size y = " + size.y + " 540pd = " + ResourceUtils.dpToPx(540));
        // The screen counts as tall when its height in pixels exceeds 540 dp.
        return size.y > ResourceUtils.dpToPx(540);
    }

    private void setupBandsLayout(View view) {

        // Dividers are added only in portrait on a tall screen, and only if the theme provides a
        // divider layout.
        if (!ResourceUtils.isLandscape() && isTallScreen()) {
            int id = ResourceUtils.resolveAttrResId(R.attr.layout_equalizer_lines, getActivity());
            if (id != 0) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                LinearLayout parent = (LinearLayout) view.findViewById(R.id.linearContent);
                boolean parentWeighted = false;
                // a divider line goes between each pair of neighbouring bands
                for (int pos = 2; pos < 23; pos += 2) {
                    View newView = inflater.inflate(id, parent, false);
                    ViewGroup.LayoutParams params = newView.getLayoutParams();
                    parent.addView(newView, pos, params);
                    // If the first divider has a non-zero weight, the band rows lose their weight
                    // and wrap their content, leaving the weighted space to the dividers.
                    if (pos == 2 && (params instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) params).weight != 0F)) {
                        parentWeighted = true;
                    }
                }

                if (parentWeighted) {
                    for (Object o : bandSeekBars) {
                        ViewGroup viewGroup = (ViewGroup) ((SeekBar) o).getParent();
                        ViewGroup.LayoutParams params = viewGroup.getLayoutParams();
                        if (params != null && (params instanceof LinearLayout.LayoutParams)) {
                            ((LinearLayout.LayoutParams) params).weight = 0F;
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                    }
                }
            }
        }
    }

    private void updateChart(int[] bandValues) {
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            points.add(new PointF(i, bandValues[i]));
        }
        // The chart spans x 0–11 and y 0–100; the preamp level is passed separately.
        chartView.setData(0f, 11f, 0f, 100f, points, bandValues[12]);
    }

    /**
     * Writes 50 to the twelve band keys, resets the player, sets volume 50, clears the preamp and
     * toggle keys, turns off boost and pro mode (-1), then uses applyPreset to update the views.
     */
    private void resetBands() {
        for (int i = 0; i < 12; ++i) {
            EqualizerHostFragment.putBandInt(50, i, preferences);
        }
        PlayingService.bassPlayer.resetEqualizer();
        PlayingService.bassPlayer.setVolume(50F);
        preferences.edit().putInt("equal12", 50).putBoolean("btn13", false).putBoolean("btnPro", false).commit();
        PlayingService.bassPlayer.setBoost(false);
        PlayingService.bassPlayer.setProMode(false, -1);
        applyPreset(new PresetData(
                        50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
                        false, false
                ));

        refreshHost();
    }

    /**
     * commit writes the flag synchronously before the player's boost changes.
     */
    private void setToggle13(boolean state) {
        toggle13View.setSelected(state);
        preferences.edit().putBoolean("btn13", state).commit();
        PlayingService.bassPlayer.setBoost(state);
        refreshHost();
    }
    private void setProState(boolean state) {
        proToggleView.setSelected(state);
        preferences.edit().putBoolean("btnPro", state).commit();
        // Pro mode is passed the preamp's current level along with the new state.
        PlayingService.bassPlayer.setProMode(state, preampSeekBar.getProgress());
        refreshHost();
    }
}
