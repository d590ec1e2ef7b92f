package ru.landaria.player.Dialogs;

import ru.landaria.player.Datas.Audio;

/**
 * Receives a list position and the Audio that changed there.
 */
public interface AudioActionListener {
    public void onAudioChanged(int position, Audio audio);
}
