/*
 * Binds each folder in dialog.currentFiles to a row with a thumbnail, a name or full path, and a
 * track-count subtitle, and opens a popup menu from the row's dots button. Per-folder state comes
 * from dialog.folderCache keyed by canonical path. The picture path is looked up on first bind,
 * and its scaled bitmap is read from dialog.coverCache or loaded by a FolderThumbnailTask. Menu
 * choices act on selectedPosition, which onDotsClick sets before the popup shows. Editing opens a
 * rename dialog wired to the dialog's renameCallback, and deleting either starts the dialog's
 * background task at once or asks first through SureDialog.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import ru.landaria.player.App;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Datas.AppSettings.ItemState;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.adapters.AnimatedListAdapter;
import ru.landaria.player.adapters.ViewHolder;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

/**
 * Lists dialog.currentFiles with a folder picture thumbnail, a subtitle built from the tracks label and
 * state.type, and a popup menu for editing or deleting the folder.
 */
class FolderListAdapter extends AnimatedListAdapter
        implements PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Edge length in pixels of 30dp, passed as both target width and height when
     * FolderThumbnailTask decodes a picture.
     */
    final int thumbnailSize;
    final FoldersChooserDialog dialog;
    final int emptyIconRes;
    /**
     * One flag per position in dialog.currentFiles. A true flag means the thumbnail failed to load, so
     * the row shows the empty icon without retrying.
     */
    boolean[] unavailableFlags;
    private int selectedPosition;
    private String title;
    private boolean showFullPath;

    /**
     * Создает новый адаптер папок
     */
    public FolderListAdapter(FoldersChooserDialog dialog, Context context)
    {
        super(context, null, null);

        this.dialog = dialog;

        title = dialog.getString(R.string.tracks);
        emptyIconRes = ResourceUtils.resolveAttrResId(R.attr.list_icon_folder_empty, context);
        thumbnailSize = ResourceUtils.dpToPx(30);
        // Must match currentFiles in length, since binds and thumbnail tasks index it by position.
        unavailableFlags = new boolean[dialog.currentFiles.length];
        showFullPath = false;

    }

    public void setShowFullPath(boolean value) {
        // A fresh array resizes to the current listing and lets failed thumbnails be retried;
        // tasks still holding the old array write into that one and skip drawing.
        unavailableFlags=new boolean[dialog.currentFiles.length];
        showFullPath=value;
        notifyDataSetChanged();
    }

    @Override
    protected FolderViewHolder createViewHolder(int position, ViewGroup parent) {
        return new FolderViewHolder(inflateView(R.layout.item_file_less, parent));
    }

    @Override
    protected void bindViewHolder(int position, ViewHolder viewHolder) {
        final FolderViewHolder holder = (FolderViewHolder) viewHolder;
        // The tag gives the click handler its row and lets FolderThumbnailTask check that this
        // holder still shows the same position before drawing.
        holder.menuButton.setTag(position);
        holder.menuButton.setOnClickListener(this);

        final String path=TrackFiles.canonicalPathOf(dialog.currentFiles[position]);
        // With no cached state for this folder, the row falls back to a zero count and the empty
        // icon.
        final ItemState state=(ItemState)dialog.folderCache.get(path);
        if(state!=null) {
            if(unavailableFlags[position]) {
                holder.icon.setImageResource(emptyIconRes);
            }
            else {
                // selected serves here as a marker that the picture was already looked up, so
                // getPicturePathInFolder runs once per cached state; a null result stays null and
                // keeps the empty icon.
                if(!state.selected) {
                    state.selected=true;
                    state.name= MainActivity.getPicturePathInFolder(path);
                }
                if(state.name==null) {
                    holder.icon.setImageResource(emptyIconRes);
                }
                else {
                    final String key=state.name;
                    Bitmap miniature=(Bitmap)dialog.coverCache.get(key);
                    if(miniature==null) {
                        // Clears the icon so a recycled row does not show another folder's picture
                        // while the task loads.
                        holder.icon.setImageDrawable(null);
                        final FolderThumbnailTask task=new FolderThumbnailTask(this, key, position, holder);
                        // The serial executor runs thumbnail tasks one after another in submission
                        // order.
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                    else {
                        // Изображение есть, нужно лишь отрисовать
                        holder.icon.setImageBitmap(miniature);
                    }
                }
            }
            // For example, a label of Tracks and a type of 12 gives Tracks: 12.
            holder.subtitleView.setText(title + ": " + state.type);
        }
        else {
            holder.subtitleView.setText(title + ": 0");
            holder.icon.setImageResource(emptyIconRes);
        }
        if(selectedPos==position) {
            holder.itemView.setBackgroundResource(selectedBackground);
        }
        else holder.itemView.setBackgroundDrawable(null);

        String item;
        if(showFullPath) {
            item = dialog.currentFiles[position].getAbsolutePath();
            // Drops the first character, so /sdcard/Music shows as sdcard/Music; a one-character
            // path such as / is left whole.
            if(item.length()>1) {
                item = item.substring(1);
            }
        }
        else {
            item = dialog.currentFiles[position].getName();
        }

        holder.titleView.setText(item);

    }

    @Override
    public int getDataCount() {
        return dialog.currentFiles.length;
    }

    @Override
    public void onDotsClick(int position, View view) {

        // selectedPosition is what the menu handlers read, while selectedPos drives the highlight
        // in bindViewHolder.
        selectedPosition=position;
        selectedPos=position;
        ((View)view.getParent()).setBackgroundResource(selectedBackground);
        PopupMenu popup=new PopupMenu(dialog.getActivity(), view);
        popup.inflate(R.menu.action_filesystem_less);
        popup.setOnMenuItemClickListener(this);
        popup.setOnDismissListener(this);
        popup.show();

    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        selectedPosition=0;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // Calls the superclass directly rather than this class's override, so selectedPosition is
        // not reset to 0 and the menu handlers keep their row.
        super.clearSelection();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // While a worker job runs, both actions are refused with a toast, and the click is still
        // reported as handled.
        if (WorkerThread.running) {
            ToastUtils.showShortRes(R.string.please_wait);
        } else {
            switch (item.getItemId()) {
                case R.id.itemEditAlbum:
                    dialog.fileToRename = dialog.currentFiles[selectedPosition];
                    // The local variable shadows the dialog field, so the folder dialog is reached
                    // through this.dialog from here on.
                    NewPlaylistDialog dialog = NewPlaylistDialog.newInstance(5, this.dialog.fileToRename.getName());
                    dialog.setInputCallback(this.dialog.renameCallback);
                    dialog.show(this.dialog.getFragmentManager(), "editFolderDialog");
                    break;
                case R.id.itemDeleteFile:
                    final SharedPreferences preferences = App.getPreferences();
                    final String preferenceName = "deleteFolderNoAsk";
                    // Reads the same key that is given to SureDialog; when it is true, the folder
                    // is deleted without confirmation.
                    if (preferences.getBoolean(preferenceName, false))
                        this.dialog.startBackgroundTask(this.dialog.currentFiles[selectedPosition]);
                    else {
                        final SureDialog sure = SureDialog.newInstance(preferenceName, this.dialog.getString(R.string.delete), selectedPosition);
                        // DeleteConfirmListener.onConfirm resolves the index it receives against
                        // currentFiles before starting the task.
                        sure.setCallback(new DeleteConfirmListener(this));
                        sure.show(this.dialog.getFragmentManager(), "SureDialog");
                    }
                    break;
            }
        }
        return true;
    }
}
