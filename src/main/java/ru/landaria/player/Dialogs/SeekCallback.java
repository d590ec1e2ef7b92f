/*
 * Reports a seek value together with a tag and the source CompoundSeekPref.
 */
package ru.landaria.player.Dialogs;

import ru.landaria.player.Views.Compound.CompoundSeekPref;

public interface SeekCallback {
    void onSeekChanged(int progress, String tag, CompoundSeekPref arg0);
}
