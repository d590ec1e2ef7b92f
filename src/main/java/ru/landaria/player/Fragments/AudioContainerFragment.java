/*
 * Keeps a track list in a fragment whose instance is retained across activity re-creation, so a
 * list passed to setTracks stays available until it is replaced.
 */
package ru.landaria.player.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * Контейнер для аудио-файлов
 */
public class AudioContainerFragment extends Fragment {
    private ArrayList tracks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public ArrayList getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList tracks) {
        this.tracks = tracks;
    }
}
