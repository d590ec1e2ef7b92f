/*
 * Binder handed to bound clients so they can reach, through getService, the DownloadingService
 * passed in at construction.
 */
package ru.landaria.player.Services;

import android.os.Binder;

public class DownloadingBinder extends Binder {
    final DownloadingService service;

    public DownloadingBinder(DownloadingService service) {
        this.service = service;
    }

    public DownloadingService getService() {
        return service;
    }
}
