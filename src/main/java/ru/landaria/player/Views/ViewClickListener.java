/*
 * Callback that receives the view that was clicked.
 */
package ru.landaria.player.Views;

import android.view.View;

public interface ViewClickListener {
    void onViewClicked(View v);
}
