package ru.landaria.player;

import rx.b.b;

class AbsMainActivity$6 implements b {
    AbsMainActivity$6(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(Object o) {
        a((Void) o);
    }

    public void a(Void result) {
        activity.themeApplying = false;
        activity.setRefreshing(false);
    }

    final AbsMainActivity activity;
}
