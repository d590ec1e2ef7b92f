/*
 * Wraps a row view and stores itself as that view's tag.
 */
package ru.landaria.player.adapters;

import android.view.View;

public class ViewHolder {

    public final View itemView;

    public ViewHolder(View itemView) {
        this.itemView = itemView;
        itemView.setTag(this);
    }
}
