/*
 * Delivers SligeTask messages on the handler's thread: msg.what is a State ordinal, Loading
 * publishes msg.obj as progress, and any other state passes msg.obj to dispatchResult.
 */
package ru.landaria.player.Tasks;

import android.os.Handler;
import android.os.Message;

class SligeTaskHandler implements Handler.Callback {
    final SligeTask task;

    SligeTaskHandler(SligeTask task) {
        this.task = task;
    }

    @Override
    public boolean handleMessage(Message msg) {
        SligeTask.State state = SligeTask.State.values()[msg.what];
        if (state == SligeTask.State.Loading) {
            task.publishProgress(msg.obj);
        } else {
            task.dispatchResult(state, msg.obj);
        }
        return true;
    }
}
