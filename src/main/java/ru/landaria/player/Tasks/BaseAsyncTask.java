/*
 * Runs a subclass's process on the background thread and turns any exception into a stored
 * user-facing message. On the main thread it reports either that message or the result to the
 * optional callback. errorMessage is cleared before each run, and when it is set it takes
 * precedence over the result.
 */
package ru.landaria.player.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.ErrorMessages;

public abstract class BaseAsyncTask extends AsyncTask {

   protected final Context context;
   private TaskListener callback;
   public volatile String errorMessage;

   public BaseAsyncTask(Context context) {
      this.context = context;
   }

   public void handleError(Exception e) {
      AppLog.logError(e);
      String msg = ErrorMessages.getErrorMessage(e);
      synchronized (this) {
         errorMessage = msg;
      }
   }

   public void setCallback(TaskListener callback) {
      this.callback = callback;
   }

   @Override
   protected Object doInBackground(Object[] params) {
      try {
         return process(params);
      } catch (Exception e) {
         handleError(e);
      }
      // Reached only after an exception, so a failed run hands null to onPostExecute.
      return null;
   }

   protected Object process(Object... params) throws IOException, JSONException {
      return null;
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      errorMessage = null;
   }

   @Override
   protected void onPostExecute(Object o) {
      super.onPostExecute(o);
      // Without a callback, the outcome of the run is dropped.
      if (errorMessage != null && callback != null) callback.onMessage(errorMessage);
      else if (callback != null) callback.onResult(o);
   }
}
