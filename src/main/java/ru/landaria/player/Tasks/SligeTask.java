/*
 * Runs doInBackground inside a FutureTask on a shared thread pool and hands the outcome back to
 * the thread that built the task through a Handler. A task moves once from a non-terminal state to
 * Completed, Error or Canceled, and the first terminal state posted wins. A notified flag makes
 * sure only one listener hears the outcome. Named tasks are kept in a shared map that finish
 * clears once the future is done.
 */
package ru.landaria.player.Tasks;

import android.os.Handler;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SligeTask {

   public static final ThreadPoolExecutor executor = newExecutor();
   protected static final Map tasks = new ConcurrentHashMap();
   protected static Executor defaultExecutor = executor;

   protected final Handler handler;
   protected final String name;

   protected volatile ValueListener completeListener;
   protected volatile ErrorListener errorListener;
   protected volatile StartListener cancelListener;
   protected volatile ResultListener progressListener;

   private final FutureTask future;
   private final AtomicBoolean notified;
   private volatile State state;

   public SligeTask() {
      this(null);
   }

   public SligeTask(String name) {
      this.name = name;
      // A Handler made without a Looper argument binds to the constructing thread's Looper, so the
      // task must be built on such a thread, and the listeners run there.
      this.handler = new Handler(new SligeTaskHandler(this));
      this.state = State.Pending;
      this.future = new FutureTask(new PriorityCallable() {
         @Override
         public Object execute() {
            Object result = null;
            try {
               result = doInBackground();
            } catch (Throwable e) {
               // Error is posted before done() posts Completed, so the failure wins and
               // trySetState refuses the later Completed.
               fail(e);
            }
            return result;
         }
      }) {
         @Override
         protected void done() {
            try {
               // get returns execute's value, which is null after a failure.
               postState(State.Completed, get());
            } catch (InterruptedException e) {
               Log.e("SligeTask", "Exception in done()! ", e);
            } catch (CancellationException e) {
               Log.e("SligeTask", "Exception in done()! ", e);
            } catch (ExecutionException e) {
               Log.e("SligeTask", "Exception in done()! ", e);
            } finally {
               finish();
            }
         }
      };
      this.notified = new AtomicBoolean(false);
   }

   public abstract Object doInBackground();

   public void fail(Throwable th) {
      postState(State.Error, th);
   }

   public enum State {

      Pending, Loading, Canceled, Error, Completed;

      public boolean isTerminal() {
         return this == Canceled || this == Error || this == Completed;
      }
   }

   public static ThreadPoolExecutor newExecutor() {
      int N = Runtime.getRuntime().availableProcessors();
      // Example: with four processors the pool has 5 core threads and at most 9. Because the queue
      // has no bound, tasks wait in the queue once the core threads are busy rather than starting
      // extra threads.
      return new ThreadPoolExecutor(N + 1, N * 2 + 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue(), new SligeTaskThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy());
   }

   protected void finish() {
      removeFromCache();
   }

   protected void publishProgress(Object progress) {
      // Progress is dropped unless a listener is set and the state is Loading.
      if (progressListener != null && state == State.Loading) {
         progressListener.onResult(progress);
      }
   }

   protected void dispatchResult(State state, Object result) {
      // getAndSet makes the first dispatch the only one, even if another message arrives later.
      if (!notified.getAndSet(true)) {
         switch (state) {
            case Completed: {
               if (completeListener != null) {
                  completeListener.onValue(result);
               }
            }
            break;
            case Canceled: {
               if (cancelListener != null) {
                  // A cancel is reported through the cancel listener's onStart.
                  cancelListener.onStart();
               }
            }
            break;
            case Error: {
               if (errorListener != null) {
                  errorListener.onError((Throwable) result);
               }
            }
            break;
         }
      }
   }

   private void removeFromCache() {
      if (name != null) {
         tasks.remove(name);
      }
   }

   final void postState(State state, Object result) {
      if (trySetState(state)) {
         // The state's ordinal becomes the message's what and the result its obj, for dispatch on
         // the handler's thread.
         handler.obtainMessage(state.ordinal(), result).sendToTarget();
      }
   }

   /**
    * Synchronized, so two concurrent posts cannot both move the task out of a non-terminal state.
    */
   private synchronized boolean trySetState(State nextState) {
      if (!state.isTerminal()) {
         state = nextState;
         return true;
      } else {
         Log.i("SligeTask", "checkAndSetState = false, state = " + state + ", nextState = "
               + nextState);
      }
      return false;
   }
}
