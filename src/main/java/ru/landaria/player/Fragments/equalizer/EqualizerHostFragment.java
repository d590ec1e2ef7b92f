/*
 * Runs the equalizer screen: a tab host with a bands page and two effects pages, plus an
 * action-bar view that shows the current preset name. The live settings are kept in shared
 * preferences under "equal", "equalF" and "btn" keys. Saving a preset copies those values into
 * PlayerDatabase. Applying a preset compares each field with the stored value, and only where they
 * differ pushes it to PlayingService.bassPlayer and writes it back. The menu toggles the equalizer
 * or opens the system effects panel, and onActivityCreated relies on the tabHost built in
 * initViews.
 */
package ru.landaria.player.Fragments.equalizer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.App;
import ru.landaria.player.R;
import ru.landaria.player.Datas.PresetData;
import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Dialogs.PresetsDialog;
import ru.landaria.player.Dialogs.InputCallback;
import ru.landaria.player.Dialogs.PresetCallback;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.Fragments.BaseFragment;
import ru.landaria.player.Helpers.BassPlayer;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Views.AnimFragmentTabHost;
import ru.landaria.player.ColorFilterListener;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.ViewUtils;

/**
 * Acts as the click handler for the preset title, the name callback for NewPlaylistDialog, the
 * preset callback for PresetsDialog, and a color-filter listener registered on the player
 * activity.
 */
public class EqualizerHostFragment extends BaseFragment implements View.OnClickListener, InputCallback, PresetCallback, ColorFilterListener {
    /**
     * Action-bar text showing presetName; it is null until onActivityCreated runs, so
     * savePresetName must not be reached before that.
     */
    public TextView presetTitle;
    public SharedPreferences preferences;
    /**
     * Current preset name, mirrored in the "preset_name" preference; it holds the R.string.unsaved
     * text once the bands no longer match a saved preset.
     */
    public String presetName;
    /**
     * True only when both the "powersaving" and "powereffects" preferences are set; in that state
     * enabling the equalizer is refused.
     */
    protected boolean powerSaving;
    /**
     * Built in initViews with three tabs whose order fixes the indexes that getCurrentFragment
     * maps.
     */
    AnimFragmentTabHost tabHost;
    /**
     * Mirrors the "equalizer" preference, except that it is forced false under power saving; it
     * picks which toggle item the menu shows.
     */
    boolean equalizerEnabled;
    /**
     * Theme flag read in initViews; when false, updateTabColors leaves the tab backgrounds
     * untinted.
     */
    private boolean tabColored;

    /**
     * Reads a view tag as an int: an Integer tag is unboxed and a String tag is parsed, so a
     * non-numeric string throws NumberFormatException; a null or other tag type throws
     * IllegalArgumentException.
     */
    public static int tagToInt(final View v) {
        final Object tag = v.getTag();
        if (tag instanceof Integer)
            return (Integer) tag;
        else if (tag instanceof String)
            return Integer.parseInt((String) tag);
        else
            throw new IllegalArgumentException("tag not instance of Integer and String");
    }

    /**
     * Stores a float setting under "equalF" plus the position, for example pos 16 gives
     * "equalF16", the key that onSelected and applyPresetEffects1 read; commit writes it
     * synchronously.
     */
    public static void putBandFloat(final float value, final int pos, final SharedPreferences preferences) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("equalF" + pos, value);
        editor.commit();
    }

    /**
     * Int counterpart of putBandFloat, using the key "equal" plus the position, for example
     * "equal3", which matches the keys read when saving a preset.
     */
    public static void putBandInt(final int value, final int pos, final SharedPreferences preferences) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("equal" + pos, value);
        editor.commit();
    }

    /**
     * Loads preferences and both flags before any menu or dialog callback can use them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = App.getPreferences();
        // "powereffects" defaults to true, so power saving alone is enough to set this unless
        // effects are explicitly excluded.
        powerSaving = preferences.getBoolean("powersaving", false) && preferences.getBoolean("powereffects", true);
        setHasOptionsMenu(true);
        // The stored flag is overridden, not rewritten, when power saving is on, so turning power
        // saving off later brings back the saved choice.
        equalizerEnabled = preferences.getBoolean("equalizer", true) && !powerSaving;
    }

    /**
     * Switches the title to the unsaved label once, the first time settings change after a preset
     * was loaded; later calls find the label already set and do nothing.
     */
    public void markUnsavedIfChanged() {
        if (!presetName.equals(getString(R.string.unsaved)))
            onPresetsChanged();
    }

    /**
     * Updates the flag and the visible tab page only; the caller persists the preference and adds
     * or removes the audio effects.
     */
    public void setEqualizerEnabled(final boolean b) {
        equalizerEnabled = b;
        getCurrentFragment().setEnabledState(b);
    }

    /**
     * Called with a new name from NewPlaylistDialog: it snapshots every current preference into a
     * new database preset and makes that preset current.
     */
    @Override
    public void onSelected(final String presetName) {
        final PlayerDatabase mEngine = PlayerDatabase.getInstance();
        // Effect values whose state flag is off are stored as 0, so a disabled effect is saved as
        // absent, whatever value its slider last held.
        final boolean[] b1 = EqualizerEffFirstFragment.loadBandStates(preferences);
        final boolean[] b2 = EqualizerEffSecondFragment.loadBandStates(preferences);
        // Band and volume ints default to 50 and equal15, equal20 and equal21 to 100, so a
        // never-touched setting is saved at its neutral value.
        mEngine.addPreset(presetName, preferences.getInt("equal0", 50), preferences.getInt("equal1", 50),
                preferences.getInt("equal2", 50), preferences.getInt("equal3", 50), preferences.getInt("equal4", 50),
                preferences.getInt("equal5", 50), preferences.getInt("equal6", 50), preferences.getInt("equal7", 50),
                preferences.getInt("equal8", 50), preferences.getInt("equal9", 50), preferences.getInt("equal10", 50),
                preferences.getInt("equal11", 50), preferences.getInt("equal12", 50), preferences.getBoolean("btn13", false),
                preferences.getBoolean("btn14", false), preferences.getInt("equal15", 100),
                b1[0] ? preferences.getFloat("equalF16", 0) : 0,
                b1[1] ? preferences.getFloat("equalF17", 0) : 0,
                b1[2] ? preferences.getFloat("equalF18", 0) : 0,
                b1[3] ? preferences.getFloat("equalF19", 0) : 0,
                preferences.getInt("equal20", 100),
                preferences.getInt("equal21", 100),
                b2[0] ? preferences.getFloat("equalF22", 0) : 0,
                b2[1] ? preferences.getFloat("equalF23", 0) : 0,
                b2[2] ? preferences.getFloat("equalF24", 0) : 0,
                b2[3], preferences.getBoolean("btnPro", false));
        // Takes the last index as the new preset's position, for example count 6 after adding
        // gives position 5.
        savePresetName(presetName, mEngine.getPresetCount() - 1);
    }

    /**
     * Applies a preset picked in PresetsDialog: title and position first, then the visible page's
     * controls, then the player and the stored preferences through one shared editor.
     */
    @Override
    public void onPresetSaved(final PresetData data, final int pos) {
        savePresetName(data.name, pos);
        // getCurrentFragment may return null before the tab's fragment is attached, so this relies
        // on the dialog being opened from a shown page.
        getCurrentFragment().applyPreset(data);
        final SharedPreferences.Editor editor = preferences.edit();
        applyPresetBands(data, editor);
        applyPresetEffects1(data, editor);
        applyPresetEffects2(data, editor);
        // applyPresetBands already committed the editor once; this commit writes the effect
        // changes added after it.
        editor.commit();
    }

    /**
     * Pushes the 12 equalizer gains, boost, pro mode and volume to the player and records them in
     * the editor.
     */
    private void applyPresetBands(final PresetData data, final SharedPreferences.Editor editor) {
        final boolean btn13Pref = preferences.getBoolean("btn13", false);
        // Boost is changed only when it differs from the stored flag, which avoids re-applying an
        // unchanged effect.
        if (data.btn13 != btn13Pref) {
            PlayingService.bassPlayer.setBoost(data.btn13);
            editor.putBoolean("btn13", data.btn13);
        }
        // band fields band0..band11 are read by name
        for (int i = 0; i < 12; i++)
            try {
                // Reflection reads int fields band0 to band11 of PresetData; a missing or
                // inaccessible field becomes a RuntimeException, which stops the rest of the
                // preset from being applied.
                final int value = PresetData.class.getDeclaredField("band" + i).getInt(data);
                PlayingService.bassPlayer.setBandGain((float) value, i);
                editor.putInt("equal" + i, value);
            } catch (final IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (final NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        // The preset's isDefault value is applied as pro mode and stored under "btnPro".
        if (data.isDefault != preferences.getBoolean("btnPro", false)) {
            editor.putBoolean("btnPro", data.isDefault);
            PlayingService.bassPlayer.setProMode(data.isDefault, -1);
        }
        // band12 is treated as volume and compared against the same default of 50 used when
        // saving.
        if (data.band12 != preferences.getInt("equal12", 50)) {
            PlayingService.bassPlayer.setVolume((float) data.band12);
            editor.putInt("equal12", data.band12);
        }
        // Commits the gains now, so they are saved even if a later effect step throws.
        editor.commit();
    }

    /**
     * Applies btn14, priority and the four float effects 16 to 19, leaving the commit to the
     * caller.
     */
    private void applyPresetEffects1(final PresetData data, final SharedPreferences.Editor editor) {
        final boolean[] b1 = EqualizerEffFirstFragment.loadBandStates(preferences);
        if (data.btn14 != preferences.getBoolean("btn14", false)) {
            editor.putBoolean("btn14", data.btn14);
            PlayingService.bassPlayer.setDamp(data.btn14);
        }

        // priority is stored as equal15 and applied as the pan of the current channel.
        if (data.priority != preferences.getInt("equal15", 100)) {
            editor.putInt("equal15", data.priority);
            PlayingService.bassPlayer.setChannelPan((float) data.priority, PlayingService.bassPlayer.getChannelHandle());
        }
        // The current effective value counts as 0 when the effect's state flag is off, matching
        // how onSelected saved it.
        final float prefEq16 = b1[0] ? preferences.getFloat("equalF16", 0) : 0;
        final float prefEq17 = b1[1] ? preferences.getFloat("equalF17", 0) : 0;
        final float prefEq18 = b1[2] ? preferences.getFloat("equalF18", 0) : 0;
        final float prefEq19 = b1[3] ? preferences.getFloat("equalF19", 0) : 0;

        // Each effect follows the same three cases: a new value of 0 removes it and clears its btn
        // flag; if it is already on with a positive value, only the gain changes; otherwise it is
        // enabled on the current channel. Example: stored 0 and preset 4 enables it and sets
        // btn16; stored 2 and preset 4 calls setBassGain(4).
        if (data.band16 != prefEq16) {
            editor.putFloat("equalF16", data.band16);
            // The float is written before the branch, so "equalF16" ends up equal to the preset
            // value in all three cases, including 0.
            if (data.band16 == 0) {
                PlayingService.bassPlayer.removeBass();
                editor.putBoolean("btn16", false);
            } else if (prefEq16 > 0)
                PlayingService.bassPlayer.setBassGain(data.band16);
            else {
                // Enabling needs the channel handle because a fresh effect is attached to the
                // playing stream, while the gain setters adjust one already attached.
                PlayingService.bassPlayer.enableBassBoost(PlayingService.bassPlayer.getChannelHandle(), data.band16);
                editor.putBoolean("btn16", true);
            }
        }
        if (data.band17 != prefEq17) {
            editor.putFloat("equalF17", data.band17);
            if (data.band17 == 0) {
                PlayingService.bassPlayer.removeCompressor();
                editor.putBoolean("btn17", false);
            } else if (prefEq17 > 0)
                PlayingService.bassPlayer.setCompressorGain(data.band17);
            else {
                PlayingService.bassPlayer.enableCompressor(PlayingService.bassPlayer.getChannelHandle(), data.band17);
                editor.putBoolean("btn17", true);
            }
        }
        if (data.band18 != prefEq18) {
            editor.putFloat("equalF18", data.band18);
            if (data.band18 == 0) {
                PlayingService.bassPlayer.removeMid();
                editor.putBoolean("btn18", false);
            } else if (prefEq18 > 0)
                PlayingService.bassPlayer.setMidGain(data.band18);
            else {
                PlayingService.bassPlayer.enableMid(PlayingService.bassPlayer.getChannelHandle(), data.band18);
                editor.putBoolean("btn18", true);
            }
        }
        if (data.band19 != prefEq19) {
            editor.putFloat("equalF19", data.band19);
            if (data.band19 == 0) {
                PlayingService.bassPlayer.removeTreble();
                editor.putBoolean("btn19", false);
            } else if (prefEq19 > 0)
                PlayingService.bassPlayer.setTrebleGain(data.band19);
            else {
                PlayingService.bassPlayer.enableTreble(PlayingService.bassPlayer.getChannelHandle(), data.band19);
                editor.putBoolean("btn19", true);
            }
        }
    }

    /**
     * Applies equal20, equal21, the float effects 22 to 24 and the btn25 toggle, using the same
     * remove, adjust or enable rule as applyPresetEffects1.
     */
    private void applyPresetEffects2(final PresetData data, final SharedPreferences.Editor editor) {
        final boolean[] b2 = EqualizerEffSecondFragment.loadBandStates(preferences);
        if (data.band20 != preferences.getInt("equal20", 100)) {
            editor.putInt("equal20", data.band20);
            PlayingService.bassPlayer.setPreamp(data.band20, PlayingService.bassPlayer.getChannelHandle());
        }
        if (data.band21 != preferences.getInt("equal21", 100)) {
            editor.putInt("equal21", data.band21);
            PlayingService.bassPlayer.setPan(PlayingService.bassPlayer.getChannelHandle(), data.band21);
        }

        // Only three floats are read; the fourth state, b2[3], is the plain on/off flag compared
        // with btn25 below.
        final float prefEq22 = b2[0] ? preferences.getFloat("equalF22", 0) : 0;
        final float prefEq23 = b2[1] ? preferences.getFloat("equalF23", 0) : 0;
        final float prefEq24 = b2[2] ? preferences.getFloat("equalF24", 0) : 0;

        if (data.band22 != prefEq22) {
            editor.putFloat("equalF22", data.band22);
            if (data.band22 == 0) {
                PlayingService.bassPlayer.removeEcho();
                editor.putBoolean("btn22", false);
            } else if (prefEq22 > 0)
                PlayingService.bassPlayer.setEchoMix(data.band22);
            else {
                PlayingService.bassPlayer.enableEcho(PlayingService.bassPlayer.getChannelHandle(), data.band22);
                editor.putBoolean("btn22", true);
            }
        }
        if (data.band23 != prefEq23) {
            editor.putFloat("equalF23", data.band23);
            if (data.band23 == 0) {
                PlayingService.bassPlayer.removeVolume();
                editor.putBoolean("btn23", false);
            } else if (prefEq23 > 0)
                PlayingService.bassPlayer.setAutowah(data.band23);
            else {
                PlayingService.bassPlayer.enableVolume(PlayingService.bassPlayer.getChannelHandle(), data.band23);
                editor.putBoolean("btn23", true);
            }
        }
        if (data.band24 != prefEq24) {
            editor.putFloat("equalF24", data.band24);
            if (data.band24 == 0) {
                PlayingService.bassPlayer.removeReverb();
                editor.putBoolean("btn24", false);
            } else if (prefEq24 > 0)
                PlayingService.bassPlayer.setReverbMix(data.band24);
            else {
                PlayingService.bassPlayer.enableReverb(PlayingService.bassPlayer.getChannelHandle(), data.band24);
                editor.putBoolean("btn24", true);
            }
        }
        // btn25 has no level, so it is only attached or removed when the preset's flag differs
        // from the stored state.
        if (data.btn25 != b2[3]) {
            editor.putBoolean("btn25", data.btn25);
            if (data.btn25)
                PlayingService.bassPlayer.enableFlanger(PlayingService.bassPlayer.getChannelHandle());
            else
                PlayingService.bassPlayer.removeFlanger();
        }
    }

    /**
     * Keeps presetName, the "preset_name" and "preset_pos" preferences and the title text in step;
     * presetTitle must already be set by onActivityCreated.
     */
    private void savePresetName(final String name, final int index) {
        presetName = name;
        preferences.edit().putString("preset_name", presetName).putInt("preset_pos", index).commit();
        presetTitle.setText(presetName);
    }

    @Override
    public void onPresetsChanged() {
        // Position -1 marks that no saved preset matches the current settings.
        savePresetName(getString(R.string.unsaved), -1);
    }

    /**
     * Records only the highlighted position; the name and audio settings change only when
     * onPresetSaved is called.
     */
    @Override
    public void onPresetSelected(final int index) {
        preferences.edit().putInt("preset_pos", index).commit();
    }

    /**
     * Lets the name dialog reject a name already used by a database preset.
     */
    @Override
    public boolean nameExists(final String name) {
        return PlayerDatabase.getInstance().hasPreset(name);
    }

    /**
     * Adds either a disable or an enable item, never both, after the inflated bar menu, plus an
     * item for the system equalizer; the fixed ids are matched in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bar_equalizer, menu);
        // invalidateOptionsMenu after a toggle re-runs this method, so the opposite item takes its
        // place.
        if (equalizerEnabled)
            menu.add(0, 948753, 0, getString(R.string.disable));
        else
            menu.add(0, 294034, 0, getString(R.string.enable));
        menu.add(0, 486480, 0, R.string.equalizer_system);
    }

    /**
     * Handles the toggle items, new preset naming and the system panel; handled cases return true,
     * while the naming case and unknown ids return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 294034:
                // Enabling is refused under power saving, because onCreate would override the
                // stored flag back to false anyway.
                if (powerSaving)
                    ToastUtils.showShortRes(R.string.please_disable_powersaving);
                else {
                    preferences.edit().putBoolean("equalizer", true).commit();
                    setEqualizerEnabled(true);
                    getActivity().invalidateOptionsMenu();
                    // Effects are applied on the shared player straight away; the intent below
                    // tells PlayingService about the changed "equalizer" setting as well.
                    PlayingService.bassPlayer.applyEffects();
                    // The intent carries the setting key and its new boolean value under the
                    // "Landaria" extra names.
                    getActivity().startService(new Intent(getActivity(), PlayingService.class).setAction("ru.landaria.player.action.SettingsChanged").putExtra("Landaria.Key", "equalizer").putExtra("Landaria.SettingsValue",
                            true));
                }
                break;
            case 948753:
                preferences.edit().putBoolean("equalizer", false).commit();
                setEqualizerEnabled(false);
                getActivity().invalidateOptionsMenu();
                PlayingService.bassPlayer.removeEffects();
                getActivity().startService(new Intent(getActivity(), PlayingService.class).setAction("ru.landaria.player.action.SettingsChanged").putExtra("Landaria.Key", "equalizer").putExtra("Landaria.SettingsValue",
                        false));
                ToastUtils.showLong(getString(R.string.equalizer_compatible_enabled));
                break;
            case R.id.itemNewPlaylist:
                // Uses the name dialog with the current preset count, and this fragment receives
                // the chosen name in onSelected.
                final NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(3, PlayerDatabase.getInstance().getPresetCount());
                dialog.setInputCallback((InputCallback) this);
                dialog.show(getActivity().getSupportFragmentManager(), "NewPlaylistDialog");
                return super.onOptionsItemSelected(item);
            case 486480:
                // The system panel is offered only while this equalizer is off, so the two sets of
                // effects are never active together.
                if (equalizerEnabled)
                    ToastUtils.showLong(getString(R.string.equalizer_disable_to_use_system));
                else
                    try {
                        // Passes the player's audio session id, the package name and a music
                        // content type to the platform effect panel; request code 99 has no result
                        // handling in this class.
                        startActivityForResult(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, BassPlayer.audioSessionId)
                                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME,
                                        getActivity().getPackageName()).putExtra(
                                        AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC), 99);
                    } catch (final ActivityNotFoundException e) {
                        ToastUtils.showShortRes(R.string.fnct_not_available);
                    }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Removes the preset with the given name from the database.
     */
    @Override
    public void onPresetRenamed(final String name) {
        PlayerDatabase.getInstance().deletePreset(name);
    }

    @Override
    public int getLayoutId() {
        return R.layout.equalizer_host;
    }

    /**
     * Unregisters the color-filter listener added in onActivityCreated; the activity check skips
     * this once the fragment is detached.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null)
            getPlayerActivity().detachListener(this);
    }

    /**
     * Installs the preset title as a custom action-bar view, styles the tabs, registers for color
     * changes and offsets the tab content below the action bar.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final AbsMainActivity activity = getPlayerActivity();
        final boolean tablet = AbsListFragment.isTablet();
        final View v = activity.inflateSafely(R.layout.edit_presets);
        // Tablets get a fixed-width title beside the normal action-bar title; phones stretch it
        // and hide the title.
        final int width = tablet ? getResources().getDimensionPixelSize(R.dimen.action_bar_view_tablet_width) : ViewGroup.LayoutParams.FILL_PARENT;
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        layoutParams.rightMargin = ResourceUtils.dpToPx(10);
        presetTitle = (TextView) v.findViewById(R.id.textCompoundTitle);
        // The stored name defaults to "Flat" when no preset was ever chosen.
        presetName = preferences.getString("preset_name", "Flat");
        presetTitle.setText(presetName);
        v.setOnClickListener(this);
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(tablet);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(v, layoutParams);
        }
        // tabHost comes from initViews, which must have run before this point.
        final TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setDividerPadding(0);
        tabWidget.setDividerDrawable(ResourceUtils.getDrawableOrNull(R.attr.equalizer_tab_divider, getActivity()));
        activity.attachListener(this);
        tabHost.setAnimations(R.anim.equalizer_enter_left, R.anim.equalizer_exit_left, R.anim.equalizer_enter_right, R.anim.equalizer_exit_right);
        // After recreation, a presets or name dialog may still be showing, so this fragment is set
        // again as its callback.
        if (savedInstanceState != null) {
            final PresetsDialog dialog = (PresetsDialog) getFragmentManager().findFragmentByTag("PresetsDialog");
            if (dialog != null)
                dialog.setListener((PresetCallback) this);
            final NewPlaylistDialog d = (NewPlaylistDialog) getActivity().getSupportFragmentManager().findFragmentByTag("NewPlaylistDialog");
            if (d != null)
                d.setInputCallback((InputCallback) this);
        }
        updateTabColors();
        // Example: an action bar of 168 px with a 72 px translucent status bar gives a top margin
        // of 240 px, so content starts below both.
        int actionBarHeight = ResourceUtils.getDimensionPixelSize2(android.R.attr.actionBarSize, activity);
        if (activity.translucentStatusBar)
            actionBarHeight += activity.statusBarHeight;
        ViewUtils.setTopMargin(getView().findViewById(R.id.realtabcontent), Integer.valueOf(actionBarHeight));
    }

    /**
     * Maps the selected tab index to its child fragment through the tags used in initViews; the
     * result may be null if that fragment is not yet added.
     */
    public AbsEqFragment getCurrentFragment() {
        final AbsEqFragment fragment;
        switch (tabHost.getCurrentTab()) {
            case 0:
                fragment = (AbsEqFragment) getChildFragmentManager().findFragmentByTag("Bands");
                break;
            case 1:
                fragment = (AbsEqFragment) getChildFragmentManager().findFragmentByTag("Effects1");
                break;
            case 2:
                fragment = (AbsEqFragment) getChildFragmentManager().findFragmentByTag("Effects2");
                break;
            default:
                // Only three tabs are ever added, so any other index means the tab host is out of
                // sync with this switch.
                throw new IllegalArgumentException("unknown page");
        }
        return fragment;
    }

    /**
     * Re-tints the visible page's band controls and the tab backgrounds when the activity's color
     * filter changes.
     */
    @Override
    public void onColorFilterChanged(final ColorFilter mCurrentColorFilter) {
        // Does nothing while shouldReload() reports true.
        if (!shouldReload()) {
            final AbsEqFragment fragment = getCurrentFragment();
            if (fragment != null)
                fragment.setBandsColorFilter(mCurrentColorFilter);
            updateTabColors();
        }
    }

    /**
     * Tapping the preset title opens the preset list only while the equalizer is enabled;
     * otherwise a toast explains why it is not shown.
     */
    @Override
    public void onClick(final View v) {
        if (equalizerEnabled) {
            // The dialog starts on the stored "preset_pos", defaulting to 0; after
            // onPresetsChanged that value is -1.
            final PresetsDialog dialog = PresetsDialog.newInstance(preferences.getInt("preset_pos", 0));
            dialog.show(getFragmentManager(), "PresetsDialog");
            // The listener is set after show, so the dialog must not call back before the
            // transaction runs.
            dialog.setListener((PresetCallback) this);
        } else
            ToastUtils.showShortRes(R.string.error_enable_equalizer);
    }

    /**
     * Builds the tab host and its three pages, whose order is relied on by getCurrentFragment and
     * updateTabColors.
     */
    @Override
    protected void initViews(final View v, final Bundle savedInstanceState) {
        // Read before the tabs are built so updateTabColors knows whether to tint them.
        tabColored = ResourceUtils.getBoolean2(R.attr.equalizer_tab_colored, getActivity());
        tabHost = (AnimFragmentTabHost) v.findViewById(android.R.id.tabhost);
        // Child fragments use this fragment's child manager, which is where getCurrentFragment
        // looks them up by tag.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        // The left and right tabs get edge backgrounds, while the middle tab passes 0 to use the
        // shared background.
        tabHost.addTab(tabHost.newTabSpec("Bands").setIndicator(createTabView(R.attr.equalizer_tab_icon_bands, "Bands", R.attr.equalizer_tab_background_left)),
                EqualizerBandsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Effects1").setIndicator(createTabView(R.attr.equalizer_tab_icon_eff1, "Effects1", 0)), EqualizerEffFirstFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Effects2").setIndicator(createTabView(R.attr.equalizer_tab_icon_eff2, "Effects2", R.attr.equalizer_tab_background_right)),
                EqualizerEffSecondFragment.class, null);
        // The "page" argument picks the starting tab only on first creation; after a restore the
        // tab host keeps the user's tab.
        if (savedInstanceState == null && getArguments() != null)
            tabHost.setCurrentTab(getArguments().getInt("page", 0));
    }

    /**
     * Inflates one tab indicator with a theme-resolved icon and the tag as its label.
     */
    private View createTabView(final int icon, final String tag, final int background) {
        final View tabWidget = getPlayerActivity().inflateSafely(R.layout.tabs_equalizer, tabHost.getTabWidget(), false);
        ((ImageView) tabWidget.findViewById(R.id.imageIcon)).setImageResource(ResourceUtils.resolveAttrResId(icon, getActivity()));
        ((TextView) tabWidget.findViewById(R.id.textTab)).setText(tag);
        // Zero width with weight 1 makes the three tabs share the row equally, while the height
        // comes from the theme.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ResourceUtils.getDimensionPixelSize2(R.attr.equalizer_tab_height, getActivity()));
        layoutParams.weight = 1;
        tabWidget.setLayoutParams(layoutParams);
        // A background of 0 selects the generic tab background; a theme attribute that resolves to
        // nothing falls back to the same drawable.
        if (background == 0)
            tabWidget.setBackgroundDrawable(ResourceUtils.getDrawableOrNull(R.attr.equalizer_tab_background, getActivity()));
        else {
            final Drawable d = ResourceUtils.getDrawableOrNull(background, getActivity());
            tabWidget.setBackgroundDrawable(d == null ? ResourceUtils.getDrawableOrNull(R.attr.equalizer_tab_background, getActivity()) : d);
        }
        return tabWidget;
    }

    /**
     * Tints each tab background with the activity's current color filter and redraws it; it does
     * nothing unless the theme enables tab coloring.
     */
    private void updateTabColors() {
        if (tabColored) {
            final TabWidget tabWidget = tabHost.getTabWidget();
            final ColorFilter filter = AbsMainActivity.currentColorFilter;
            // Loops over the three tabs that initViews adds.
            for (int i = 0; i < 3; i++) {
                final View v = tabWidget.getChildTabViewAt(i);
                // The filter is set on each tab's background drawable, so it tints the background
                // but not the icon or label.
                v.getBackground().setColorFilter(filter);
                v.invalidate();
            }
        }
    }
}
