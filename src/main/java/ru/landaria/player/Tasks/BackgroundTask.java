package ru.landaria.player.Tasks;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/**
 * A BaseAsyncTask whose work, doWork, takes and gives typed values; its listener hears the result
 * or the error message.
 */
public abstract class BackgroundTask<Params, Result> extends BaseAsyncTask {

    public BackgroundTask(Context context) {
        super(context);
    }

    protected abstract Result doWork(Params... params) throws IOException, JSONException;

    @Override
    @SuppressWarnings("unchecked")
    protected Object process(Object... params) throws IOException, JSONException {
        return doWork((Params[]) params);
    }

    public void setListener(TaskListener listener) {
        setCallback(listener);
    }
}
