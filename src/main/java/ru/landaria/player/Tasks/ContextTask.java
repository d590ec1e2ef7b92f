package ru.landaria.player.Tasks;

import android.content.Context;

/**
 * Async task which has Context inside. Deprecated
 */
@Deprecated
public abstract class ContextTask extends BaseAsyncTask {

   /**
    * Adds nothing of its own and passes context to BaseAsyncTask.
    */
   public ContextTask(Context context) {
      super(context);
   }

}
