/*
 * Lowers the running thread to Android background priority, then returns execute()'s result.
 */
package ru.landaria.player.Tasks;

import android.os.Process;

import java.util.concurrent.Callable;

abstract class PriorityCallable implements Callable {
    @Override
    public Object call() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        return execute();
    }

    public abstract Object execute();
}
