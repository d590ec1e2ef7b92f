package ru.landaria.player.Dialogs;

/**
 * Deletes the folder at index which once deletion is confirmed.
 */
class DeleteConfirmListener implements ItemIndexListener {
    final FolderListAdapter adapter;

    DeleteConfirmListener(FolderListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onConfirm(int which) {
        FoldersChooserDialog.deleteFolder(adapter.dialog, adapter.dialog.folders[which]);
    }
}
