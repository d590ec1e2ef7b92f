/*
 * Background task that asks the LandariaApi license check for a Boolean answer. It expects exactly
 * four string arguments, which are passed through in the order given.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;

import java.io.IOException;

import ru.landaria.player.Apis.LandariaApi;
import ru.landaria.player.Tasks.ContextTask;

public class CredentialsCheckTask extends ContextTask {

    public CredentialsCheckTask(Context context) {
        super(context);
    }

    /**
     * Needs at least four arguments. Fewer throws an index error, and any extra arguments are
     * ignored.
     */
    protected Boolean requestAuth(String... args) throws IOException {
        return LandariaApi.checkLicenseTheme(args[0], args[1], args[2], args[3]);
    }

    @Override
    protected Object process(Object... objects) throws IOException {
        return requestAuth((String[]) objects);
    }
}
