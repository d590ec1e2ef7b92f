/*
 * Thread-finish listener that hands each finished WorkerThread, unchanged, to the activity's
 * onTaskFinished.
 */
package ru.landaria.player;

import ru.landaria.player.Tasks.ThreadFinishListener;
import ru.landaria.player.Tasks.WorkerThread;

class AbsMainActivity$9 implements ThreadFinishListener {
    AbsMainActivity$9(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onThreadFinished(WorkerThread thread) {
        activity.onTaskFinished(thread);
    }

    final AbsMainActivity activity;
}
