package ru.landaria.player.fragments;

import android.content.Context;

/**
 * Artist and genre rows: laid out as album rows, the name over its line from fragment.keys.
 */
class ArtistsAdapter extends AlbumsAdapter {
    public ArtistsAdapter(ListWearFragment fragment, Context context, int iconResId) {
        super(fragment, context, iconResId);
    }
}
