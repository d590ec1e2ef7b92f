package ru.landaria.player.Tasks;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/**
 * A BackgroundTask whose work is runInBackground.
 */
public abstract class SimpleBackgroundTask<Params, Result> extends BackgroundTask<Params, Result> {

    public SimpleBackgroundTask(Context context) {
        super(context);
    }

    protected abstract Result runInBackground(Params... params) throws IOException, JSONException;

    @Override
    protected Result doWork(Params... params) throws IOException, JSONException {
        return runInBackground(params);
    }

    public void setTaskListener(TaskListener listener) {
        setListener(listener);
    }
}
