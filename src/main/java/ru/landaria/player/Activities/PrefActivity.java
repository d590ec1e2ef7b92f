package ru.landaria.player.Activities;

import android.os.Bundle;

import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Dialogs.ThemeSelectionListener;
import ru.landaria.player.Fragments.MenuFragment;
import ru.landaria.player.Fragments.PrefFragment;
import ru.landaria.player.R;

/**
 * The settings screen: PrefFragment in the content area, under the side menu and the player's
 * colours. The extras that ask to open the themes or plugins dialog (open_themes, open_plugins,
 * source) become the fragment's arguments.
 */
public class PrefActivity extends SecondaryPlayerActivity implements ThemeSelectionListener {

    @Override
    public void initViews(Bundle savedInstanceState) {
        // A recreated screen gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            PrefFragment fragment = new PrefFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentMenu, new MenuFragment(), "menuFragment")
                    .replace(R.id.content, fragment).commit();
            // The base class looks the menu up by its tag right away.
            getSupportFragmentManager().executePendingTransactions();
        }
        super.initViews(savedInstanceState);
    }

    @Override
    public void onThemeSelected(ThemeData theme) {
        applyTheme(theme);
    }
}
