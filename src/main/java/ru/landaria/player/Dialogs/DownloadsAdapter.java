/*
 * Shows the DownloadingDialog's DownloadData list, drawing finished entries (state 4) as a name
 * and path row and the rest as a progress row with a state icon, delete button, percent and sizes.
 * Both clickable icons carry the row position in their tag. onClick() turns a tap into a pause,
 * resume, requeue or cancel call on the dialog's service, chosen by view id and item state, then
 * redraws the list.
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.R;
import ru.landaria.player.adapters.ArrayListAdapter;
import ru.landaria.player.utils.ResourceUtils;

class DownloadsAdapter extends ArrayListAdapter implements View.OnClickListener {

    final DownloadingDialog dialog;
    /**
     * Drawable ids are resolved once from the context's theme attributes, so rows follow the
     * current theme without a lookup per row.
     */
    private final int playPauseIcon;
    private final int reloadIcon;
    private final int queueIcon;

    public DownloadsAdapter(DownloadingDialog dialog, Context context, ArrayList<DownloadData> data) {
        super(context, data);

        this.dialog = dialog;
        playPauseIcon = ResourceUtils.resolveAttrResId(R.attr.list_download_play_pause, context);
        reloadIcon = ResourceUtils.resolveAttrResId(R.attr.list_download_icon_reload, context);
        queueIcon = ResourceUtils.resolveAttrResId(R.attr.list_download_icon_queue, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadData item = (DownloadData) items.get(position);

        // state 4 is a finished download
        if (item.state == 4) {
            // A new row is inflated on every call rather than reusing convertView, since the two
            // kinds of row use different layouts.
            convertView = inflateView(R.layout.item_download_comp, parent);

            ((TextView) convertView.findViewById(R.id.textName)).setText(item.displayName);
            ((TextView) convertView.findViewById(R.id.textPath)).setText(item.localPath);

        } else {
            convertView = inflateView(R.layout.item_download_proc, parent);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageState);
            View imageDelete = convertView.findViewById(R.id.imageDelete);
            // The position stored here is read back in onClick() to find the item and as the index
            // passed to cancelAt().
            imageDelete.setTag(position);
            imageDelete.setOnClickListener(this);

            View textError = convertView.findViewById(R.id.textError);

            // Each state sets the icon, its selected flag, its click handling and the error text;
            // a state outside 0 to 3 leaves the layout defaults.
            switch(item.state) {
                // State 0 shows the queue icon, sets no tag and clears the click listener, so a
                // tap on it does nothing.
                case 0:
                    textError.setVisibility(View.GONE);
                    imageView.setOnClickListener(null);
                    imageView.setImageResource(queueIcon);
                    break;

                // States 1 and 2 share the play/pause icon and differ only in the selected flag; a
                // tap pauses in state 1 and resumes in state 2.
                case 1:
                    imageView.setImageResource(playPauseIcon);
                    imageView.setSelected(true);
                    imageView.setTag(position);
                    imageView.setOnClickListener(this);
                    textError.setVisibility(View.GONE);
                    break;

                case 2:
                    imageView.setImageResource(playPauseIcon);
                    imageView.setSelected(false);
                    imageView.setTag(position);
                    imageView.setOnClickListener(this);
                    textError.setVisibility(View.GONE);
                    break;

                // State 3 shows the reload icon and the error text; a tap requeues the entry at
                // this position.
                case 3:
                    imageView.setImageResource(reloadIcon);
                    imageView.setSelected(true);
                    imageView.setTag(position);
                    imageView.setOnClickListener(this);
                    textError.setVisibility(View.VISIBLE);
                    break;
            }

            int percent = 0;

            // Both byte counts must be non-zero, which keeps the division away from zero; e.g.
            // 5242880 of 20971520 bytes gives 25.
            if (item.loadedBytes != 0 && item.totalBytes != 0)
                percent = Math.round(item.loadedBytes * 100.0f / item.totalBytes);

            ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            bar.setIndeterminate(false);
            bar.setProgress(percent);

            // The tint goes only on the progress layer of the bar. The size text below divides by
            // 1048576 bytes per MB, so 3145728 bytes reads 3.0 MB, and String.format uses the
            // default locale.
            if (dialog.progressColored) {
                LayerDrawable d = (LayerDrawable) bar.getProgressDrawable();
                d.findDrawableByLayerId(android.R.id.progress).setColorFilter(AbsMainActivity.currentColorFilter);
            }

            ((TextView) convertView.findViewById(R.id.textProgress)).setText(percent + "%");
            ((TextView) convertView.findViewById(R.id.textSize)).setText(String.format("%.1f MB/%.1f MB", item.loadedBytes / 1048576f, item.totalBytes / 1048576f));
            ((TextView) convertView.findViewById(R.id.textName)).setText(item.displayName);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The tag is the boxed Integer set in getView(), unboxed here.
        int position = (int) view.getTag();

        switch(view.getId()) {
            case R.id.imageState:
                switch(((DownloadData) items.get(position)).state) {
                    case 1:
                        // Without a service the tap changes nothing, but the list is still
                        // redrawn.
                        if (dialog.service != null)
                            dialog.service.pauseDownload();

                        notifyDataSetChanged();
                        break;

                    case 2:
                        if (dialog.service != null)
                            dialog.service.resumeDownload();

                        notifyDataSetChanged();
                        break;

                    case 3:
                        if (dialog.service != null)
                            dialog.service.requeue(position);

                        notifyDataSetChanged();
                        break;
                }

                break;

            case R.id.imageDelete:
                if (dialog.service != null)
                    dialog.service.cancelAt(position);

                notifyDataSetChanged();

                // Checked after the removal, so deleting the last download calls
                // dismissAllowingStateLoss().
                if (items.size() == 0)
                    dialog.dismissAllowingStateLoss();

                break;
        }
    }
}
