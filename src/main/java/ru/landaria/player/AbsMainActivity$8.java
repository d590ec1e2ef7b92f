/*
 * Wraps an IoAction as a Callable<Void> so it can go where a Callable is needed; each call runs
 * the action once, returns null, and lets any IOException propagate.
 */
package ru.landaria.player;

import java.io.IOException;
import java.util.concurrent.Callable;

class AbsMainActivity$8 implements Callable<Void> {
    AbsMainActivity$8(AbsMainActivity activity, IoAction action) {
        this.activity = activity;
        this.action = action;
    }

    public Void runAction() throws IOException {
        action.execute();

        return null;
    }

    @Override
    public Void call() throws IOException {
        return runAction();
    }

    final AbsMainActivity activity;
    final IoAction action;
}
