/*
 * Adds confirmation and rename dialogs to the track popup controller and keeps them working across
 * recreation. showSureDialog and showEditDialog show dialogs under fixed tags, and saveState and
 * restoreState carry the name being edited. restoreState also finds the restored dialogs by those
 * tags and reattaches their callbacks. Subclasses map a dialog key to its confirm listener through
 * findDialog.
 */
package ru.landaria.player.Helpers.popup;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import ru.landaria.player.App;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Dialogs.InputCallback;
import ru.landaria.player.Dialogs.ItemIndexListener;
import ru.landaria.player.Dialogs.NewPlaylistDialog;
import ru.landaria.player.Dialogs.SureDialog;
import ru.landaria.player.Fragments.BaseFragment;

public abstract class DialogFragmentHelper extends TracksPopupController implements InputCallback, BundleStateSaver {
    /**
     * Name for the pending edit; set by showEditDialog and kept through saveState and
     * restoreState.
     */
    protected String fileToRename;

    public DialogFragmentHelper(BaseFragment baseFragment, ItemList itemList, TrackDataSource trackDataSource) {
        super(baseFragment, itemList, trackDataSource);
    }

    @Override
    public void saveState(Bundle outState) {
        if (this.fileToRename != null) {
            outState.putString("fileToRename", this.fileToRename);
        }
    }

    protected void showSureDialog(int id, String tag, String text) {
        ItemIndexListener callback = findDialog(tag);
        // The tag doubles as a preference key. When that preference is true, the dialog is skipped
        // and the action is confirmed at once, so a stored true for the tag calls onConfirm(id)
        // directly.
        if (App.getPreferences().getBoolean(tag, false)) {
            callback.onConfirm(id);
        } else {
            SureDialog sureDialog = SureDialog.newInstance(tag, text, id);
            sureDialog.setCallback(findDialog(tag));
            sureDialog.show(getFragmentManager(), "SureDialog");
        }
    }

    @Override
    public void restoreState(Bundle savedState) {
        // Null when nothing was saved, since saveState writes the key only for a non-null name.
        this.fileToRename = savedState.getString("fileToRename");
        FragmentManager manager = getFragmentManager();
        SureDialog sureDialog = (SureDialog) manager.findFragmentByTag("SureDialog");
        if (sureDialog != null) {
            // Reattaches the confirm listener that findDialog returns for the key the restored
            // dialog reports.
            sureDialog.setCallback(findDialog(sureDialog.getKey()));
        }
        NewPlaylistDialog editDialog = (NewPlaylistDialog) manager.findFragmentByTag("editDialog");
        if (editDialog != null) {
            editDialog.setInputCallback(this);
        }
    }

    protected void showEditDialog(int id, String tag, String fileToRename, Integer text) {
        this.fileToRename = fileToRename;
        NewPlaylistDialog editDialog;
        // Without a text resource the dialog is built from the tag; with one, it is built from
        // that resource id.
        if (text == null) {
            editDialog = NewPlaylistDialog.newInstance(id, tag);
        } else {
            editDialog = NewPlaylistDialog.newInstance(id, text.intValue());
        }
        // The input callback is this helper, and restoreState sets it again on a recreated
        // editDialog.
        editDialog.setInputCallback(this);
        editDialog.show(getFragmentManager(), "editDialog");
    }

    protected abstract ItemIndexListener findDialog(String str);
}
