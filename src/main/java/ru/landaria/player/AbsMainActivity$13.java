/*
 * Shows or hides a toolbar's content through the activity's static alpha animation, passing 0 and
 * true to show, and View.INVISIBLE and false to hide.
 */
package ru.landaria.player;

import android.support.v7.widget.Toolbar;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarInfo;

final class AbsMainActivity$13 implements ActionBarInfo {
    AbsMainActivity$13(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void showActionBarContent() {
        AbsMainActivity.animateToolbarAlpha(0, true, toolbar);
    }

    @Override
    public void hideActionBarContent() {
        AbsMainActivity.animateToolbarAlpha(View.INVISIBLE, false, toolbar);
    }

    final Toolbar toolbar;
}
