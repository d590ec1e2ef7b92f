/*
 * A text-input dialog for naming a new or renamed playlist, preset, folder or theme; the kind is
 * chosen by the integer passed as "title" to newInstance. onViewCreated sets the hint, labels and
 * left icon for that type. It also wires the right-hand voice icon to speech recognition, whose
 * first result fills the field, and makes keyboard actions submit. onClick checks the name through
 * the InputCallback, which must be set before submitting, then either shows an "already exists"
 * message or dismisses and hands the name to onSelected.
 */
package ru.landaria.player.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.R;
import ru.landaria.player.Views.ClickDrawEditText;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;

public class NewPlaylistDialog extends AbsThemedDialog implements View.OnClickListener {

    private ClickDrawEditText editText;
    private TextView wrongNameView;
    /**
     * Supplies nameExists for the duplicate check and receives the accepted name. onClick
     * dereferences it without a null check.
     */
    private InputCallback inputCallback;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_new_playlist;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button mCreatePlaylistButton = (Button) view.findViewById(R.id.buttonSaveNewDialog);
        mCreatePlaylistButton.setOnClickListener(this);

        TextView mNewPlaylistDialogTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView mNewPlaylistDialogSubTitle = (TextView) view.findViewById(R.id.textCount);
        TextView mNewPlaylistDialogCount = (TextView) view.findViewById(R.id.textSubTitle);
        editText = (ClickDrawEditText) view.findViewById(R.id.editNewPlaylist);
        wrongNameView = (TextView) view.findViewById(R.id.textDialogWrongName);

        // Resource id of the voice icon drawn at the right edge; tapping it starts speech input.
        int iSpeak = ResourceUtils.resolveAttrResId(R.attr.dialog_inner_icon_voice, getActivity());
        // This is 0 when the dialog was built with the title overload, since that factory stores
        // no count.
        final int count = getArguments().getInt("count");
        int iPlaylist;
        // Types 1 and 2 use the playlist icon. Types 3 and 6 set no left icon (0). Types 4 and 5
        // use the folder icon and hide the subtitle. Any other value throws, so callers must pass
        // 1 to 6.
        switch (getArguments().getInt("title")) {
            case 1:
                editText.setHint(getString(R.string.new_playlist));
                mNewPlaylistDialogCount.setText(getString(R.string.name_playlist));

                mNewPlaylistDialogTitle.setText(getString(R.string.new_playlist));
                iPlaylist = ResourceUtils.resolveAttrResId(R.attr.dialog_icon_playlist, getActivity());
                mNewPlaylistDialogSubTitle.setText(getString(R.string.playlists_count, count));
                break;
            case 2: {
                editText.setHint(getString(R.string.new_playlist));
                mNewPlaylistDialogTitle.setText(getString(R.string.edit_playlist));
                iPlaylist = ResourceUtils.resolveAttrResId(R.attr.dialog_icon_playlist, getActivity());
                mNewPlaylistDialogCount.setText(getString(R.string.name_playlist));
                mNewPlaylistDialogSubTitle.setText(getString(R.string.playlists_count, count));
                break;
            }
            case 3: {
                editText.setHint(getString(R.string.new_preset));
                mNewPlaylistDialogTitle.setText(getString(R.string.new_preset));
                iPlaylist = 0;
                mNewPlaylistDialogCount.setText(getString(R.string.name_preset));
                mNewPlaylistDialogSubTitle.setText(getString(R.string.presets_count, count));
                break;
            }
            case 4: {
                mNewPlaylistDialogSubTitle.setVisibility(View.INVISIBLE);
                editText.setHint(getString(R.string.new_folder));
                mNewPlaylistDialogTitle.setText(getString(R.string.create_folder));
                iPlaylist = ResourceUtils.resolveAttrResId(R.attr.dialog_icon_folder, getActivity());
                mNewPlaylistDialogCount.setText(getString(R.string.folder_name));
                break;
            }
            case 5: {
                mNewPlaylistDialogSubTitle.setVisibility(View.INVISIBLE);
                editText.setHint(getString(R.string.new_folder));
                mNewPlaylistDialogTitle.setText(getString(R.string.change_folder_name));
                iPlaylist = ResourceUtils.resolveAttrResId(R.attr.dialog_icon_folder, getActivity());
                mNewPlaylistDialogCount.setText(getString(R.string.folder_name));
                break;
            }
            case 6: {
                editText.setHint(getString(R.string.new_theme));
                mNewPlaylistDialogTitle.setText(getString(R.string.new_theme));
                iPlaylist = 0;
                mNewPlaylistDialogCount.setText(getString(R.string.name_theme));
                mNewPlaylistDialogSubTitle.setText(getString(R.string.themes_count, count));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown type ");
        }

        // Prefills the field with the name given to the title overload, as when renaming.
        editText.setText(getArguments().getString("init_title"));

        // The left drawable is the type icon (none when 0) and the right drawable is the voice
        // icon.
        editText.setCompoundDrawablesWithIntrinsicBounds(iPlaylist, 0, iSpeak, 0);

        wrongNameView = (TextView) view.findViewById(R.id.textDialogWrongName);
        wrongNameView.setVisibility(View.INVISIBLE);
        editText.setDrawableClickListener(new ClickDrawEditText.DrawableClickListener() {
            @Override
            public void onDrawableClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        try {
                            // Request code 364 is matched again in onActivityResult. Any
                            // exception, such as no activity handling the speech intent, only
                            // shows a toast.
                            startActivityForResult(IntentUtils.buildSpeechIntent("Say something..."), 364);
                        } catch (Exception e) {
                            ToastUtils.showShortRes(R.string.fnct_not_available);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, done, go and next all submit the same way as the save button. onClick
                // ignores its view argument, so passing null works.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT
                        ) {
                    onClick(null);
                    return true;
                }
                return false;
            }
        });

        // The keyboard is forced open only on first creation, not after the dialog is restored.
        if (savedInstanceState == null) {
            AbsListFragment.showKeyboard(editText);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the voice input started from the right drawable
        if (resultCode == Activity.RESULT_OK && requestCode == 364) {
            List<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The first recognition match replaces the text; an empty list leaves the field
            // unchanged.
            if (matches.size() > 0)
                editText.setText(matches.get(0));
        }
    }

    @Override
    public void onClick(final View v) {
        final String string = editText.getText().toString();
        // An empty field falls back to the hint as the name, e.g. the new-preset string for type
        // 3. That name is checked for duplicates like typed text.
        if (string.length() == 0) {
            String hint = editText.getHint().toString();
            if (inputCallback.nameExists(hint)) {
                wrongNameView.setVisibility(View.VISIBLE);
                wrongNameView.setText(R.string.already_exist);
            } else {
                AbsListFragment.hideKeyboard(editText);
                // The dialog is dismissed before onSelected runs, so the callback sees it already
                // closing.
                dismiss();
                inputCallback.onSelected(hint);
            }
        } else if (inputCallback.nameExists(string)) {
            // A duplicate name keeps the dialog open and shows the message below the field.
            wrongNameView.setVisibility(View.VISIBLE);
            wrongNameView.setText(R.string.already_exist);
        } else {
            if (string.length() < 1) {
                wrongNameView.setVisibility(View.VISIBLE);
                wrongNameView
                        .setText(getString(R.string.enter_more_symbols));
            } else {
                AbsListFragment.hideKeyboard(editText);
                dismiss();
                inputCallback.onSelected(string);
            }
        }
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    /**
     * Factory for creating an item; count fills the subtitle for the types that show one.
     */
    public static NewPlaylistDialog newInstance(final int type, final int count) {
        NewPlaylistDialog fragment = new NewPlaylistDialog();
        Bundle args = new Bundle();
        args.putInt("title", type);
        args.putInt("count", count);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for renaming; title prefills the field, and no count is stored.
     */
    public static NewPlaylistDialog newInstance(final int type, final String title) {
        NewPlaylistDialog fragment = new NewPlaylistDialog();
        Bundle args = new Bundle();
        args.putInt("title", type);
        args.putString("init_title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setInputCallback(InputCallback inputCallback) {
        this.inputCallback = inputCallback;
    }

}
