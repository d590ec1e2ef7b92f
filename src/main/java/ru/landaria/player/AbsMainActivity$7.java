package ru.landaria.player;

import rx.b.b;

class AbsMainActivity$7 implements b {
    AbsMainActivity$7(AbsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(Object o) {
        a((Throwable) o);
    }

    public void a(Throwable e) {
        e.printStackTrace();
        activity.themeApplying = false;
        activity.setRefreshing(false);
    }

    final AbsMainActivity activity;
}
