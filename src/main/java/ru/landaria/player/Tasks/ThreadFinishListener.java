/*
 * Told when a WorkerThread's work ends, after the app's current-task mark is cleared.
 */
package ru.landaria.player.Tasks;

public interface ThreadFinishListener {

   void onThreadFinished(WorkerThread thread);
}
