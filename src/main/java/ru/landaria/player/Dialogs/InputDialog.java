/*
 * Single-line text input dialog whose result is checked and delivered through a DialogCallback.
 * newInstance packs the hint, title, initial text and an optional left link. The view wires the
 * save button, keyboard actions and a voice-input icon. Every save path runs through save(), which
 * asks the callback to validate the name. setCallback must be called before any click or save,
 * because the callback is used without a null check.
 */
package ru.landaria.player.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import ru.landaria.player.R;
import ru.landaria.player.Views.ClickDrawEditText;
import ru.landaria.player.Views.ClickDrawEditText.DrawableClickListener;
import ru.landaria.player.Views.ClickDrawEditText.DrawableClickListener.DrawablePosition;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;

public class InputDialog extends AbsThemedDialog implements View.OnClickListener {
    private DialogCallback callback;
    private ClickDrawEditText editText;

    /**
     * Tells whether Color.parseColor accepts the string, by catching the IllegalArgumentException
     * it throws for formats it does not recognise.
     */
    public static boolean isValidColor(String hex) {
        try {
            Color.parseColor(hex);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static InputDialog newInstance(String hint, String title, String text,
                                          String leftText) {
        InputDialog fragment = new InputDialog();
        Bundle args = new Bundle();
        args.putString("hint", hint);
        args.putString("title", title);
        args.putString("text", text);
        args.putString("leftText", leftText);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        editText = (ClickDrawEditText) view.findViewById(R.id.editNewPlaylist);
        textTitle.setText(getArguments().getString("title"));
        editText.setHint(getArguments().getString("hint"));
        // The initial text is applied only on a fresh creation, so text restored after recreation
        // is not overwritten.
        if (savedInstanceState == null) editText.setText(getArguments().getString("text"));
        // The right compound drawable acts as the voice-input button, and the drawable click
        // listener below reacts only to that position.
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceUtils.resolveAttrResId(R.attr.dialog_inner_icon_voice, getActivity()), 0);
        ((Button) view.findViewById(R.id.buttonSaveNewDialog)).setOnClickListener(this);
        editText.setDrawableClickListener(new DrawableClickListener() {
            @Override
            public void onDrawableClick(DrawablePosition target) {
                if (target.equals(DrawablePosition.RIGHT)) {
                    try {
                        Intent sayIntent = IntentUtils.buildSpeechIntent("Say something...");
                        // The request code 364 must match the check in onActivityResult. When no
                        // activity can handle the speech intent, a not-available toast is shown
                        // instead.
                        startActivityForResult(sayIntent, 364);
                    } catch (Exception e) {
                        ToastUtils.showShortRes(R.string.fnct_not_available);
                    }
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, done, go and next all save, so any enter-style key submits the text.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    save();
                    return true;
                }
                return false;
            }
        });
        TextView textLeft = (TextView) view.findViewById(R.id.textLeft);
        String leftText = getArguments().getString("leftText");
        // With no left text the label stays empty and gets no click listener, so its branch in
        // onClick cannot fire.
        if (TextUtils.isEmpty(leftText)) textLeft.setText(null);
        else {
            SpannableString spanString = new SpannableString(leftText);
            // The whole left label is underlined so it looks like a link.
            spanString.setSpan(new UnderlineSpan(), 0, leftText.length(), 0);
            textLeft.setText(spanString);
            textLeft.setOnClickListener(this);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_input;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 364) {

            // Take the first match of the speech recognizer
            List<String> matches = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognition result is used. An empty result list leaves the text
            // unchanged.
            if (matches.size() > 0)
                editText.setText(matches.get(0));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSaveNewDialog: {
                save();
                break;
            }
            case R.id.textLeft: {
                // The left link closes the dialog only when the callback reports multi-select
                // mode. Otherwise the click does nothing.
                if (callback.isMultiSelect()) {
                    dismiss();
                }
                break;
            }
        }
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    final void save() {
        String name = editText.getText().toString();
        // A null from transformName means the name is valid. Any other string is shown as the
        // error, and the dialog stays open. The raw text is what gets passed to onItemSelected.
        String invalidReason = callback.transformName(name);
        if (invalidReason == null) {
            callback.onItemSelected(name);
            dismiss();
        } else
            ToastUtils.showShort(invalidReason);
    }

}
