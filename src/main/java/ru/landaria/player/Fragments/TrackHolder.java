package ru.landaria.player.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a track row, filled in by the adapter that inflates it.
 */
class TrackHolder {
    TextView title;
    TextView artist;
    ImageView icon;
    View layout;
}
