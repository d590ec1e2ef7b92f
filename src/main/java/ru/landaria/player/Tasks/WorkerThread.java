/*
 * Runs doWork on a background daemon thread while marking it as the app's current task. The start
 * and end steps are posted to a Handler bound to the thread that created the worker.
 */
package ru.landaria.player.Tasks;

import android.os.Handler;

import ru.landaria.player.App;

public abstract class WorkerThread extends Thread {

   /**
    * Shared by all workers: true from a worker's posted start step until its posted end step.
    */
   public volatile static boolean running = false;
   private final Handler handler = new Handler();
   private ThreadFinishListener listener;

   public WorkerThread() {
      // NORM_PRIORITY + 3 gives priority 8.
      setPriority(Thread.NORM_PRIORITY + 3);
      setDaemon(true);
   }

   public void setListener(ThreadFinishListener listener) {
      this.listener = listener;
   }

   public abstract void doWork();

   @Override
   public void run() {
      handler.post(new Runnable() {
         @Override
         public void run() {
            onWorkStart();
         }
      });
      doWork();
      // Both posts go to the same queue in order, so onWorkEnd always follows onWorkStart, though
      // both may run after doWork has already returned.
      handler.post(new Runnable() {
         @Override
         public void run() {
            onWorkEnd();
         }
      });
   }

   void onWorkStart() {
      App.getInstance().setCurrentTask(this);
      running = true;
   }

   void onWorkEnd() {
      App.getInstance().setCurrentTask(null);
      running = false;
      if (listener != null) {
         listener.onThreadFinished(WorkerThread.this);
      }
   }

}
