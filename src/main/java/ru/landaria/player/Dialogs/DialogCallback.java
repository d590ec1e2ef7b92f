/*
 * Dialog hooks: whether multi-select is on, a chosen name, and a path-to-display transform.
 */
package ru.landaria.player.Dialogs;

public interface DialogCallback {
    public boolean isMultiSelect();

    void onItemSelected(String fileName);

    String transformName(String path);
}
