/*
 * Shows the download queue held by DownloadingService and keeps it live through a bound service
 * connection. onViewCreated builds the connection object, onStart starts and binds the service,
 * and onStop detaches the listener and unbinds. On the first connection, downloads passed in the
 * arguments are queued. The list then always shows the service's own download list. Progress
 * callbacks update visible rows in place, while state and removal callbacks redraw the whole list.
 */
package ru.landaria.player.Dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.R;
import ru.landaria.player.Services.DownloadingBinder;
import ru.landaria.player.Services.DownloadingService;
import ru.landaria.player.Services.ProgressCallback;
import ru.landaria.player.utils.ResourceUtils;

public class DownloadingDialog extends AbsThemedDialog implements View.OnClickListener,
        ProgressCallback {

    DownloadingService service;
    DownloadsAdapter adapter;
    ListView listView;
    private ServiceConnection serviceConnection;
    boolean isFirstCreate;
    boolean progressColored;

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        Intent intent = new Intent(activity, DownloadingService.class);
        activity.startService(intent);
        activity.bindService(intent,
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // The listener is cleared before unbinding so that progress callbacks stop reaching a
        // dialog that is no longer started.
        super.onStop();
        if (service != null)
            service.setListener(null);
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True only on a fresh creation. This stops argument downloads from being queued again
        // after the dialog is recreated.
        isFirstCreate = savedInstanceState == null;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's items are saved so the list can be shown at once on recreation, before the
        // service reconnects.
        if (adapter != null)
            outState.putParcelableArrayList("downloads", adapter.items);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonDelete).setOnClickListener(this);
        view.findViewById(R.id.textClear).setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.listView);

        progressColored = ResourceUtils.getBoolean2(R.attr.dialog_download_progress_colored, getActivity());
        if (savedInstanceState != null && savedInstanceState.containsKey("downloads")) {
            ArrayList<DownloadData> downloads = savedInstanceState.getParcelableArrayList("downloads");
            adapter = new DownloadsAdapter(this, getActivity(), downloads);
            listView.setAdapter(adapter);
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DownloadingDialog.this.service = ((DownloadingBinder) service).getService();
                DownloadingDialog.this.service.setListener(DownloadingDialog.this);
                ArrayList<DownloadData> downloads = null;
                // The flag is cleared before queuing, so a later reconnect during the same
                // instance does not add the same downloads twice. A "downloads" list takes
                // priority over a single "download".
                if (isFirstCreate) {
                    isFirstCreate = false;
                    Bundle bundle = getArguments();
                    if (bundle != null && bundle.containsKey("downloads")) {
                        downloads = bundle.getParcelableArrayList("downloads");
                        DownloadingDialog.this.service.enqueueAll(downloads);
                    } else if (bundle != null && bundle.containsKey("download")) {
                        DownloadData downloadData = bundle.getParcelable("download");
                        DownloadingDialog.this.service.enqueue(downloadData);
                    }
                }
                // The service list replaces whatever was restored, and an empty list stands in
                // when the service returns null.
                downloads = DownloadingDialog.this.service.getDownloads();
                if (downloads == null) downloads = new ArrayList<>();
                if (adapter == null)
                    adapter = new DownloadsAdapter(
                            DownloadingDialog.this, getActivity(), downloads);
                else
                    adapter.setItems(downloads);
                listView.setAdapter(adapter);
                // Scrolls to the service's current download.
                listView.setSelection(DownloadingDialog.this.service.currentIndex);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_downloads;
    }


    @Override
    public void onStateChanged(int id, int bufferProgress) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Maps an adapter position to its on-screen row, or returns null when the row is scrolled
     * away. For example, if the first visible position is 10 and there are 5 children, rows 10 to
     * 14 are visible, and position 12 returns child 2.
     */
    public View getViewForPosition(int position, ListView lvActivity) {

        int firstVisiblePosition = lvActivity.getFirstVisiblePosition();
        int lastVisiblePosition = lvActivity.getChildCount() + firstVisiblePosition - 1;

        /**
         * Check if position is within the visible views
         */
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            return lvActivity.getChildAt(position - firstVisiblePosition);
        } else {
            /**
             * Else return null, as the position is not visible
             */
            return null;
        }
    }

    @Override
    public void onProgress(long neededSize, long loadedSize, int id, int progress) {
        // The id is treated as a list position. Updates for ids beyond the adapter's item count,
        // or for rows off screen, are dropped.
        if (adapter != null && adapter.items.size() > id) {
            View view = getViewForPosition(id, listView);
            if (view != null) {
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                    TextView progressView = (TextView) view.findViewById(R.id.textProgress);
                    progressView.setText(progress + "%");
                    TextView textSize = (TextView) view.findViewById(R.id.textSize);
                    // Byte counts are divided by 1,048,576. For example, 3,145,728 bytes prints as
                    // 3.0 MB.
                    textSize.setText(String.format("%.1f MB/%.1f MB", neededSize / 1048576f, loadedSize / 1048576f));
                }
            }
        }
    }

    @Override
    public void onRemoved(int id) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        // The delete button clears the whole queue and closes the dialog. The clear text only
        // removes finished downloads and keeps the dialog open.
        switch (v.getId()) {
            case R.id.buttonDelete: {
                if (service != null)
                    service.clearAll();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                dismiss();
                break;
            }
            case R.id.textClear: {
                if (service != null)
                    service.removeFinished();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    @Override
    protected int getFixedHeight() {
        return getResources().getDimensionPixelSize(R.dimen.lyrics_height);
    }
}
