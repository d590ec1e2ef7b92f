/*
 * Apply hook with two forms: a fromAll flag, or an old path with album and newToo flags.
 */
package ru.landaria.player.Dialogs;

public interface ApplyCallback {
    void onApply(boolean fromAll);

    void onApply(String oldPath, boolean album, boolean newToo);
}
