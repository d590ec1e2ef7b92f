/*
 * Callback interface with a single method that is passed a chosen ThemeData.
 */
package ru.landaria.player.Dialogs;

import ru.landaria.player.Datas.ThemeData;

public interface ThemeSelectionListener {
    void onThemeSelected(ThemeData themeData);
}
