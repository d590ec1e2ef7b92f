/*
 * Queue-screen source whose refresh does nothing after a removal.
 */
package ru.landaria.player.Fragments;

class QueueSource extends PlayingQueueSource {
    final QueueFragment fragment;

    QueueSource(QueueFragment f) {
        fragment = f;
    }

    @Override
    public void refresh() {

    }
}
