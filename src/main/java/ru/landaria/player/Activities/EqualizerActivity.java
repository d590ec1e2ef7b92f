package ru.landaria.player.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import ru.landaria.player.Datas.enums.MenuItem;
import ru.landaria.player.Fragments.MenuFragment;
import ru.landaria.player.Fragments.equalizer.EqualizerHostFragment;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

/**
 * The equalizer screen: EqualizerHostFragment with its three pages under the toolbar, and the side
 * menu with the Equalizer item selected. The intent's extras become the host's arguments.
 */
public class EqualizerActivity extends SecondaryPlayerActivity {
    /** Theme flag the equalizer pages read to tint their labels with the accent colour. */
    public boolean chartInverted;

    @Override
    public void initViews(Bundle savedInstanceState) {
        chartInverted = ResourceUtils.getBoolean2(R.attr.equalizer_chart_inverted, this);
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            EqualizerHostFragment hostFragment = new EqualizerHostFragment();
            hostFragment.setArguments(getIntent().getExtras());
            fm.beginTransaction()
                    .add(R.id.fragmentMenu, new MenuFragment(), "menuFragment")
                    .add(R.id.content, hostFragment, "equalizerFragment")
                    .commit();
            // The base class looks the menu up by its tag right away.
            fm.executePendingTransactions();
        }
        super.initViews(savedInstanceState);
    }

    /** The menu's views exist from here on. */
    @Override
    public void onStart() {
        super.onStart();
        menuFragment.selectItem(MenuItem.Equalizer);
    }
}
