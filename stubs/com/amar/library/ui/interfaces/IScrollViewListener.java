// Stand-in for StickyScrollView's listener (com.amar.library), which no registry serves: told of
// scrolling and of its stop.
package com.amar.library.ui.interfaces;

public interface IScrollViewListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);

    void onScrollStopped(boolean isStopped);
}
