/*
 * Confirmation handler that starts the adapter's dialog background task on the entry of
 * currentFiles at the confirmed index.
 */
package ru.landaria.player.Dialogs;

class DeleteConfirmListener implements ItemIndexListener {
    final FolderListAdapter adapter;

    DeleteConfirmListener(FolderListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onConfirm(int which) {
        adapter.dialog.startBackgroundTask(adapter.dialog.currentFiles[which]);
    }
}
