/*
 * Rx success callback: call casts the Void result and delegates, which clears the activity's
 * themeApplying flag and turns refreshing off.
 */
package ru.landaria.player;

import rx.functions.Action1;

class AbsMainActivity$6 implements Action1 {
    AbsMainActivity$6(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object o) {
        a((Void) o);
    }

    public void a(Void result) {
        activity.themeApplying = false;
        activity.setRefreshing(false);
    }

    final AbsMainActivity activity;
}
