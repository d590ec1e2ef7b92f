/*
 * Unlock dialog for one paid theme: it reads the theme from its arguments, lets the base class
 * check a code against the one stored under the theme's "_k" key, and starts a background
 * credentials check for binding. Once unlocked, it saves the code under the theme's "_bind" key,
 * marks the theme applied, closes the purchase dialogs and the theme picker, and then applies the
 * theme.
 */
package ru.landaria.player.Dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Helpers.SecurePreferences;
import ru.landaria.player.Tasks.ContextTask;
import ru.landaria.player.Tasks.TaskListener;

public class ThemeBoundKeyDialog extends BaseBoundKeyDialog {
	private ThemeData theme;
	
	public static ThemeBoundKeyDialog newInstance(boolean bindElseAlready, ThemeData theme) {
		ThemeBoundKeyDialog dialog = new ThemeBoundKeyDialog();
		Bundle b = new Bundle();
		b.putBoolean("bindElseAlready", bindElseAlready);
		// The theme is stored as a Parcelable under "skin", so onCreate can read it back when the
		// framework recreates the fragment from its arguments.
		b.putParcelable("skin", theme);
		dialog.setArguments(b);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theme = getArguments().getParcelable("skin");
	}
	
	@Override
	protected void onUnlocked() {
		// The activity is fetched before this dialog is dismissed, and every later step goes
		// through it.
		AbsMainActivity activity = getLandariaActivity();
		SecurePreferences p = SecurePreferences.getInstance();
		p.put(AbsMainActivity.getThemeKey(theme) + "_bind", authCode);
		markThemeApplied(theme, p);
		
		dismissAllowingStateLoss();
		FragmentManager fm = activity.getSupportFragmentManager();
		AbsActivationCodeDialog.hideBuyDialog(fm);
		
		DialogFragment d = (DialogFragment)
				fm.findFragmentByTag(ActivationThemeDialog.class.getSimpleName());
		if (d != null) d.dismissAllowingStateLoss();
		
		ThemeDialog kd = (ThemeDialog)
				fm.findFragmentByTag(ThemeDialog.class.getSimpleName());
		if (kd != null) kd.dismissAllowingStateLoss();
		
		activity.applyTheme(theme);
	}
	
	/**
	 * This key is built from theme.displayName rather than getThemeKey, so it is separate from the
	 * "_bind" and "_k" entries.
	 */
	public static void markThemeApplied(ThemeData theme, SecurePreferences p) {
		p.put(theme.displayName + "_theme_was_applied", "ok");
	}

	@Override
	protected void onBound() {
		dismissAllowingStateLoss();
	}
	
	@Override
	protected void runBindTask(TaskListener listener, String installationId, String userId, String hash) {
		ContextTask checkTask = new CredentialsCheckTask(getActivity());
		checkTask.setCallback(this);
		// The task receives its parameters in this order: installation id, user id, theme display
		// name, hash; this dialog is its callback.
		checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{installationId, userId, theme.displayName, hash});
	}
	
	@Override
	protected String getStoredCode() {
		return SecurePreferences.getInstance().get(AbsMainActivity.getThemeKey(theme) + "_k");
	}
}
