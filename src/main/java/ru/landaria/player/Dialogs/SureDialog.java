/*
 * Asks the user to confirm, with an optional checkbox whose state is saved as a boolean preference
 * under the given key. The caller sets a listener with setCallback. When the button is pressed the
 * dialog saves the checkbox, dismisses itself and calls onConfirm with the integer id passed to
 * newInstance.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ru.landaria.player.App;
import ru.landaria.player.R;

public class SureDialog extends AbsThemedDialog implements View.OnClickListener{
	 /**
	  * The body text is stored under "title" and shown in the textTitle view.
	  */
	 public static SureDialog newInstance(String key, String body, int callback){
		 SureDialog sureDialog = new SureDialog();
		 Bundle bundle = new Bundle();
		 bundle.putString("key", key);
		 bundle.putString("title", body);
		 bundle.putInt("callback", callback);
		 sureDialog.setArguments(bundle);
		 return sureDialog;
	}
	private CheckBox checkBox;
	private String key;
	public String getKey() {
		return key;
	}
	private int callbackId;
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		checkBox = (CheckBox)view.findViewById(R.id.checkBox);
		// With a null key the checkbox is INVISIBLE, so it still takes its layout space, and
		// onClick writes no preference.
		if(key == null)
			checkBox.setVisibility(View.INVISIBLE);
		view.findViewById(R.id.buttonSure).setOnClickListener(this);
		TextView textView = (TextView)view.findViewById(R.id.textTitle);
		String title = getArguments().getString("title");
		if(title != null)
			textView.setText(title);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		key = getArguments().getString("key");
		callbackId = getArguments().getInt("callback");
	}
	private ItemIndexListener callback;
	public void setCallback(ItemIndexListener callback){
		this.callback = callback;
	}
	@Override
	public int getLayoutId() {
		return R.layout.dialog_sure;
	}

	@Override
	public void onClick(View v) {
		if(key != null)
			App.getPreferences().edit().putBoolean(key, checkBox.isChecked()).commit();
		dismiss();
		// The callback runs after dismiss. If none was set, only the preference is saved.
		if(callback != null)
			callback.onConfirm(callbackId);
	}

	@Override
	protected int getFixedWidth() {
		return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
	}
}
