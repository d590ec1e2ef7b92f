/*
 * Base for the app's fragments: a subclass supplies a layout id and may override initViews, and
 * the final onCreateView inflates and initializes that layout. A failure there goes to a
 * ThemedActivity host as a theme error, and for any other host it is rethrown wrapped in a
 * RuntimeException. The other helpers cast the host activity, send actions to PlayingService and
 * swap fragments in R.id.content.
 */
package ru.landaria.player.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle.components.support.RxFragment;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Activities.ThemedActivity;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;

public abstract class BaseFragment extends RxFragment {
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public AbsMainActivity getPlayerActivity() {
        return (AbsMainActivity) getActivity();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(getLayoutId(), container, false);
            initViews(view, savedInstanceState);
            return view;
        } catch (Throwable t) {
            final FragmentActivity activity = getActivity();
            if (!(activity instanceof ThemedActivity)) {
                throw new RuntimeException(t);
            }

            AppLog.logFormatted("theme", "onFailedToLoadTheme in fragment = " + getClass().getSimpleName());
            ((ThemedActivity) activity).handleThemeError(t);
        }

        return null;
    }

    public abstract int getLayoutId();

    public void sendServiceAction(String action) {
        getActivity().startService(new Intent(getActivity(), PlayingService.class).setAction(action));
    }

    protected void initViews(View rootView, Bundle savedInstanceState) {
    }

    protected void openPlayer(String name, int image, boolean isWide) {
        getPlayerActivity().setupActionBar(name, image, isWide);
    }

    /**
     * Without the back stack, every back stack entry is popped first, so the new fragment replaces
     * the content as a root; an IllegalStateException from the transaction is ignored and the
     * current fragment stays.
     */
    protected void replaceFragment(Fragment newFragment, boolean addToBackStack) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        try {
            if (addToBackStack)
                transaction.addToBackStack(null);
            else
                fm.popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

            transaction.replace(R.id.content, newFragment)
                    .commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * True while the fragment is being removed or is not attached; subclasses check it to skip
     * reloading.
     */
    public boolean shouldReload() {
        return isRemoving() || !isAdded();
    }
}
