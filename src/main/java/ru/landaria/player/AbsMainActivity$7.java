/*
 * Rx error callback: prints the Throwable's stack trace, then resets the same state as the success
 * path, clearing themeApplying and turning refreshing off.
 */
package ru.landaria.player;

import rx.functions.Action1;

class AbsMainActivity$7 implements Action1 {
    AbsMainActivity$7(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object o) {
        a((Throwable) o);
    }

    public void a(Throwable e) {
        e.printStackTrace();
        activity.themeApplying = false;
        activity.setRefreshing(false);
    }

    final AbsMainActivity activity;
}
