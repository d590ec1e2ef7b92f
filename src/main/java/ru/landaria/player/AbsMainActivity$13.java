package ru.landaria.player;

import android.support.v7.widget.Toolbar;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.c;

final class AbsMainActivity$13 implements c {
    AbsMainActivity$13(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void a() {
        AbsMainActivity.animateToolbarAlpha(0, true, toolbar);
    }

    @Override
    public void b() {
        AbsMainActivity.animateToolbarAlpha(View.INVISIBLE, false, toolbar);
    }

    final Toolbar toolbar;
}
