/*
 * Track row holder that adds the cached-copy indicator and, only when requested, a drag-and-drop
 * view inflated into the row; otherwise extraView stays null.
 */
package ru.landaria.player.adapters;

import android.view.View;

import ru.landaria.player.R;

public class TrackViewHolder2 extends TrackViewHolder {
    final View cachedIndicator;
    final View extraView;

    public TrackViewHolder2(View itemView, boolean useExtra) {
        super(itemView);
        cachedIndicator = itemView.findViewById(R.id.imageCached);
        if (useExtra) {
            extraView = AudioListAdapter.inflateDragAndDrop(itemView);
        } else {
            extraView = null;
        }
    }
}
