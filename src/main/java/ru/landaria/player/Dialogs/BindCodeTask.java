/*
 * Checks a binding code through LandariaApi.checkLicense as a ContextTask: process() hands its
 * arguments to checkBinding(), which returns the Boolean result.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;

import java.io.IOException;

import ru.landaria.player.Apis.LandariaApi;
import ru.landaria.player.Tasks.ContextTask;

public class BindCodeTask extends ContextTask {

    public BindCodeTask(Context context) {
        super(context);
    }

    @Override
    protected Object process(Object... params) throws IOException {
        // The cast needs the runtime array to really be a String[]; an Object[] that holds strings
        // would throw ClassCastException.
        return checkBinding((String[]) params);
    }

    protected Boolean checkBinding(String... params) throws IOException {
        // With only two strings the third argument goes as null.
        if (params.length < 3)
            return LandariaApi.checkLicense(params[0], params[1], null);
        else
            return LandariaApi.checkLicense(params[0], params[1], params[2]);
    }

}
