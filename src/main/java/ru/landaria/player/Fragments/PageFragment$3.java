package ru.landaria.player.Fragments;

import rx.functions.Action1;

/**
 * When the cover download emits, loadImage runs again so the page picks up the new cover.
 */
class PageFragment$3 implements Action1<String> {
    final PageFragment fragment;

    PageFragment$3(PageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void call(String url) {
        onLoaded(url);
    }

    public void onLoaded(String url) {
        fragment.loadImage();
    }
}
