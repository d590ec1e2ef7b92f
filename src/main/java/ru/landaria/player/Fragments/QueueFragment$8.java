package ru.landaria.player.Fragments;

import ru.landaria.player.MainActivity;

/**
 * Uses the activity captured in f(), not a fresh lookup at run time.
 */
class QueueFragment$8 implements Runnable {
    final QueueFragment fragment;
    final MainActivity activity;

    QueueFragment$8(QueueFragment fragment, MainActivity mainActivity) {
        this.fragment = fragment;
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        activity.onQueueResumed();
    }
}
