package ru.landaria.player.Fragments;

import android.widget.AbsListView;

class QueueFragment$7 implements AbsListView.OnScrollListener {
    final QueueFragment fragment;

    QueueFragment$7(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // At top means row 0 is first visible and its top edge is at 0, or there are no children.
        // A first row at top -3 counts as scrolled.
        boolean atTop = fragment.listView.getFirstVisiblePosition() == 0 && (fragment.listView
                .getChildCount() == 0 || fragment.listView.getChildAt(0).getTop() == 0);

        fragment.updateAtTop(atTop);
    }
}
