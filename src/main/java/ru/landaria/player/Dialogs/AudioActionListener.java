package ru.landaria.player.Dialogs;

import ru.landaria.player.Datas.Audio;

/**
 * Receives an action code and the Audio it applies to.
 */
public interface AudioActionListener {
    public void onAudioAction(int action, Audio audio);
}
