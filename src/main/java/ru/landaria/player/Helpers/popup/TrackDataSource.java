package ru.landaria.player.Helpers.popup;

import java.util.ArrayList;

import ru.landaria.player.Datas.states.AbsStateData;

/**
 * Gives the tracks and the state for the list item at a position.
 */
public interface TrackDataSource {
    ArrayList getTracks(int posiiton);
    AbsStateData getState(int position);
}
