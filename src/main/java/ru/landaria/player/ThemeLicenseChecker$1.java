/*
 * Background task for a theme license query. process receives the key and bind strings as
 * params[0] and params[1] and returns the checker's server answer as a Boolean; an IOException
 * from the query propagates out of process.
 */
package ru.landaria.player;

import android.content.Context;

import java.io.IOException;

import ru.landaria.player.Tasks.ContextTask;

class ThemeLicenseChecker$1 extends ContextTask {
    ThemeLicenseChecker$1(ThemeLicenseChecker checker, Context context) {
        super(context);
        this.checker = checker;
    }

    @Override
    protected Object process(Object... params)
            throws IOException {
        return checkLicense((String[]) params);
    }

    protected Boolean checkLicense(String... params)
            throws IOException {
        return ThemeLicenseChecker.access$100(checker, params[0], params[1]);
    }

    final ThemeLicenseChecker checker;
}
