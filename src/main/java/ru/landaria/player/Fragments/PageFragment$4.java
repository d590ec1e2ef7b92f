package ru.landaria.player.Fragments;

import rx.functions.Action1;

class PageFragment$4 implements Action1 {
    final PageFragment fragment;

    PageFragment$4(PageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void call(Object track) {
        onEntry((TrackEntry) track);
    }

    /**
     * imageKey is set in both branches and is null when no art was found. The flag is a Boolean:
     * null counts as false, so only an explicit true starts a download.
     */
    public void onEntry(TrackEntry entry) {
        fragment.imageKey = entry.name;

        if (entry.track == null) {
            boolean readFile = entry.flag != null && entry.flag;

            fragment.showDefaultImage(readFile);
        }
        else
            fragment.showBitmap(entry.track);
    }
}
