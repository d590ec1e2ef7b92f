/*
 * Base class for the equalizer tabs, covering preferences, theme flags, the help showcase and the
 * one-time bass warning dialog. onCreate reads the power-saving flag and whether the bass warning
 * is still due. onActivityCreated reads theme attributes, tints the controls, shows the showcase
 * once per mode (or re-wires a restored warning dialog), then syncs the controls with the host's
 * enabled flag. Each subclass's seek bars are registered as ignored views of the sliding menu, so
 * dragging them does not open the menu. Subclasses supply the seek bars, presets, tinting and an
 * optional preference key that turns on the bass warning.
 */
package ru.landaria.player.Fragments.equalizer;

import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsSeekBar;
import android.widget.SeekBar;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Field;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Activities.EqualizerActivity;
import ru.landaria.player.Activities.ShowCaseDialog;
import ru.landaria.player.App;
import ru.landaria.player.Datas.PresetData;
import ru.landaria.player.Dialogs.AlertDialog;
import ru.landaria.player.Dialogs.ItemIndexListener;
import ru.landaria.player.Fragments.BaseFragment;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;

/**
 * Базовый класс для вкладок эквалайзера.
 */
public abstract class AbsEqFragment extends BaseFragment {
    /**
     * Assigned in onCreate, so it is null until then; subclasses read and write their band
     * settings through it.
     */
    public SharedPreferences preferences;

    /**
     * True only when "powersaving" is true and "powereffects" is true or missing; it only picks
     * which error toast showEqualizerError shows.
     */
    protected boolean powerSaving;
    protected boolean thumbColored;
    protected boolean seeksProgressColored;
    protected boolean chartInverted;
    protected boolean circleProgressUncolored;
    /**
     * Stays false when getPreferenceKey returns null, so a subclass without a key never warns;
     * showBassWarning clears it after the first warning.
     */
    protected boolean showBassAlert;

    /**
     * Shared by freshly shown and restored warning dialogs, so confirming either one reaches
     * onBassAlertDismissed.
     */
    private ItemIndexListener bassAlertListener = new ItemIndexListener() {
        @Override
        public void onConfirm(int index) {
            onBassAlertDismissed();
        }
    };

    public abstract ShowCaseDialog.ShowCaseMode getShowCaseMode();

    public abstract void setBandsColorFilter(ColorFilter colorFilter);

    public abstract void applyPreset(PresetData preset);

    public abstract void setEnabledState(boolean selected);

    protected abstract View[] getSeekBars();

    /**
     * Assumes the parent fragment is an EqualizerHostFragment; the cast throws otherwise.
     */
    public EqualizerHostFragment getHostFragment() {
        return (EqualizerHostFragment) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = App.getPreferences();
        powerSaving = preferences.getBoolean("powersaving", false) && preferences.getBoolean("powereffects", true);
        setHasOptionsMenu(true);
        // The default key is null, which leaves showBassAlert false.
        String bassKey = getPreferenceKey();
        if (bassKey != null) {
            showBassAlert = preferences.getBoolean(bassKey, true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bar_help, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemHelp:
                getPlayerActivity().showShowCase(getShowCaseMode());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void refreshHost() {
        getHostFragment().markUnsavedIfChanged();
    }

    /**
     * Before Jelly Bean SeekBar has no public getThumb, so the private mThumb field of AbsSeekBar
     * is read by reflection; a missing or inaccessible field becomes a RuntimeException.
     */
    public static Drawable getThumb(SeekBar seekBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return seekBar.getThumb();
        } else {
            try {
                Field field = AbsSeekBar.class.getDeclaredField("mThumb");
                field.setAccessible(true);
                return (Drawable) field.get(seekBar);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Always tints the progress layer of the progress drawable; the thumb is tinted only when
     * thumbColored is set, and only its background layer if it is a LayerDrawable.
     */
    public static void applyThumbColorFilter(SeekBar seekBar, ColorFilter colorFilter, boolean thumbColored) {
        LayerDrawable layerDrawableProgress = (LayerDrawable) seekBar.getProgressDrawable();
        layerDrawableProgress.findDrawableByLayerId(android.R.id.progress).setColorFilter(colorFilter);
        if (thumbColored) {
            Drawable thumb = getThumb(seekBar);
            if (thumb instanceof LayerDrawable) {
                ((LayerDrawable) thumb).findDrawableByLayerId(R.id.background).setColorFilter(colorFilter);
            } else {
                thumb.setColorFilter(colorFilter);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        thumbColored = ResourceUtils.getBoolean2(R.attr.equalizer_thumb_colored, getActivity());
        seeksProgressColored = ResourceUtils.getBoolean2(R.attr.equalizer_seeks_progress_colored, getActivity());
        // Requires the hosting activity to be an EqualizerActivity.
        chartInverted = ((EqualizerActivity) getActivity()).chartInverted;
        // The circle progress counts as uncolored when the theme attribute resolves to no resource
        // id (0).
        circleProgressUncolored = ResourceUtils.resolveAttrResId(R.attr.equalizer_circle_progress_color, getActivity()) == 0;

        setBandsColorFilter(AbsMainActivity.currentColorFilter);

        // On a fresh start the showcase for this mode is shown once; the flag, keyed by ordinal
        // such as "showcase_equalizer_0", is then stored as false.
        if (savedInstanceState == null) {
            ShowCaseDialog.ShowCaseMode mode = getShowCaseMode();
            if (preferences.getBoolean("showcase_equalizer_" + mode.ordinal(), true)) {
                getPlayerActivity().showShowCase(mode);
                preferences.edit().putBoolean("showcase_equalizer_" + mode.ordinal(), false).commit();
            }
        } else {
            // After recreation a warning dialog restored under the tag used in showBassWarning
            // gets the listener back.
            AlertDialog dialog = (AlertDialog) getActivity().getSupportFragmentManager().findFragmentByTag("AlertBassDialog");
            if (dialog != null) {
                dialog.setListener(bassAlertListener);
            }
        }

        // Runs last so the subclass sees the theme flags and tint already set.
        setEnabledState(isEqualizerEnabled());
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Seek bars are registered only after the first layout pass, together with the root view;
        // the listener removes itself so this happens once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                View[] seekBars = getSeekBars();
                SlidingMenu slidingMenu = getPlayerActivity().getSlidingMenu();
                for (View seekBar : seekBars) {
                    slidingMenu.addIgnoredView(seekBar, view);
                }
            }
        });
    }

    /**
     * On every resume, each seek bar is passed to slidingMenu.addIgnoredView again.
     */
    @Override
    public void onResume() {
        super.onResume();

        View[] seekBars = getSeekBars();
        SlidingMenu slidingMenu = getPlayerActivity().getSlidingMenu();
        for (View seekBar : seekBars) {
            slidingMenu.addIgnoredView(seekBar);
        }
    }

    /**
     * The flag is stored as false before the dialog shows, so the warning appears at most once for
     * this key, even across restarts.
     */
    protected void showBassWarning() {
        showBassAlert = false;
        preferences.edit().putBoolean(getPreferenceKey(), false).apply();
        AlertDialog dialog = AlertDialog.newInstance(R.layout.dialog_equalizer_warning, getBassWarningMessageRes());
        dialog.setListener(bassAlertListener);
        dialog.show(getActivity().getSupportFragmentManager(), "AlertBassDialog");
    }

    protected String getPreferenceKey() {
        return null;
    }

    /**
     * Called when the bass warning dialog is confirmed.
     */
    protected void onBassAlertDismissed() {
        // nothing by default
    }

    protected int getBassWarningMessageRes() {
        return R.string.enable_limit;
    }

    protected void showEqualizerError() {
        ToastUtils.showShortRes(powerSaving ?
                R.string.please_disable_powersaving : R.string.error_enable_equalizer);
    }


    protected boolean isEqualizerEnabled() {
        return getHostFragment().equalizerEnabled;
    }

    /**
     * Compares after rounding: -0.4 and -0.5 count as zero, 0.5 rounds to 1 and does not.
     */
    protected boolean isZero(float dbValue) {
        return Math.round(dbValue) == 0;
    }

}
