package ru.landaria.player.Fragments;

import rx.functions.Action1;

class PageFragment$4 implements Action1<TrackEntry> {
    final PageFragment fragment;

    PageFragment$4(PageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void call(TrackEntry entry) {
        onEntry(entry);
    }

    /**
     * imageKey is set in both branches and is null when no art was found. downloadAllowed is a
     * Boolean: null counts as false, so only an explicit true starts a download.
     */
    public void onEntry(TrackEntry entry) {
        fragment.imageKey = entry.imageKey;

        if (entry.cover == null) {
            boolean download = entry.downloadAllowed != null && entry.downloadAllowed;

            fragment.showDefaultImage(download);
        }
        else
            fragment.showBitmap(entry.cover);
    }
}
