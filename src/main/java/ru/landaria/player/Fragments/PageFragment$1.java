package ru.landaria.player.Fragments;

/**
 * Posted from onViewStateRestored so pageIndex is read again a moment later, when it may already be set.
 */
class PageFragment$1 implements Runnable {
    final PageFragment fragment;

    PageFragment$1(PageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.updateImageSize();
    }
}
