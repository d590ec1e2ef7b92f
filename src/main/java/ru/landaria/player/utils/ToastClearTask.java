package ru.landaria.player.utils;

import android.widget.Toast;

/**
 * Holds its toast until run, so the reference lives for the whole delay.
 */
final class ToastClearTask implements Runnable {

    //region Constants
    final Toast toast;
    //endregion

    //region Constructors
    ToastClearTask(Toast toast) {
        this.toast = toast;
    }
    //endregion

    //region Implementation of Runnable
    @Override
    public void run() {
        // Compared by identity, so a newer toast shown in the meantime stays tracked.
        if (ToastUtils.currentToast == toast)
            ToastUtils.currentToast = null;
    }
    //endregion
}
