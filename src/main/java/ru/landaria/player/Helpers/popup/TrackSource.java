package ru.landaria.player.Helpers.popup;

import ru.landaria.player.Datas.Audio;

/**
 * Index-based track list that popups read, replace, remove from and refresh.
 */
public interface TrackSource {
    void refresh();

    Audio getAudio(int index);

    void setAudio(int index, Audio new_);

    void removeAt(int itemIndex);
}
