/*
 * Notifications for preset renaming, saving, selection and list changes, each carrying an index or
 * name.
 */
package ru.landaria.player.Dialogs;

import ru.landaria.player.Datas.PresetData;

public interface PresetCallback {
    void onPresetRenamed(String which);

    void onPresetSaved(PresetData newPreset, int which);

    void onPresetSelected(final int which);

    void onPresetsChanged();
}
