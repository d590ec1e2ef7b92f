/*
 * Lets the user confirm where and how a list of tracks is saved, then queues the tracks that still
 * lack a local copy. The dialog shows the download folder for its cloud type and can open
 * FoldersChooserDialog to change it. Two checkboxes store preferences: one for saving without an
 * extension and one for not asking again. Pressing Download dismisses the dialog and starts an
 * AsyncTask on the thread pool. The task checks each track against PlayerDatabase and wraps each
 * missing one in a DownloadData. Back on the main thread, it either shows a "nothing to download"
 * toast or sends the list to DownloadingService with action "act_downloads".
 */
package ru.landaria.player.Dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.R;
import ru.landaria.player.Services.DownloadingService;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

/**
 * Asks where and how to save a list of AudioVk or AudioDropBox tracks, then hands the ones not yet
 * stored locally to DownloadingService.
 */
public class PreDownloadDialog extends AbsThemedDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ItemActionListener {
    private TextView pathText;
    private CheckBox askCheckBox;
    private CheckBox noExtCheckBox;
    /**
     * Cloud type from the "type" argument: 1 selects the getFolderTracksDownloadDir folder and 2
     * the Dropbox folder, as mapped by getFolderTitle and onItemAction.
     */
    private int type;
    /**
     * Track list given to newInstance. It is never put into the arguments Bundle, so it survives
     * recreation only through audioContainer (saved in onSaveInstanceState, read back in
     * onViewCreated).
     */
    ArrayList audios;
    /**
     * Non-null from the moment a list-building task is created until its onPostExecute runs;
     * onClick checks it so that a second press of Download does not start a second task.
     */
    AsyncTask downloadTask;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_pre_download;
    }


    /**
     * Wraps the single track in a new one-element list; only the type goes into the arguments.
     */
    public static PreDownloadDialog newInstance(Audio audio, int type) {
        Bundle bundle = new Bundle();
        PreDownloadDialog instance = new PreDownloadDialog();
        instance.audios = new ArrayList();
        instance.audios.add(audio);
        bundle.putInt("type", type);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Keeps the caller's list object itself, not a copy, so items the caller changes before
     * Download is pressed are what gets filtered.
     */
    public static PreDownloadDialog newInstance(ArrayList audios, int type) {
        Bundle bundle = new Bundle();
        PreDownloadDialog instance = new PreDownloadDialog();
        instance.audios = audios;
        bundle.putInt("type", type);
        instance.setArguments(bundle);
        return instance;
    }
    
    /**
     * Type 1 returns the TrackFiles track download folder and type 2 the Dropbox one, with
     * fullPath passed through. Any other value throws IllegalArgumentException, so the "type"
     * argument must be 1 or 2 for onViewCreated and the folder chooser to work.
     */
    public static String getFolderTitle(boolean fullPath, int cloudType) {
        switch (cloudType) {
            case 1:
                return TrackFiles.getFolderTracksDownloadDir(fullPath);
            case 2:
                return TrackFiles.getDropboxFolderTracksDownloadDir(fullPath);
            default:
                throw new IllegalArgumentException("unknown type " + cloudType);
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pathText = (TextView) view.findViewById(R.id.textPath);
        view.findViewById(R.id.buttonDownload).setOnClickListener(this);
        askCheckBox = (CheckBox) view.findViewById(R.id.checkBox);
        view.findViewById(R.id.linearPath).setOnClickListener(this);
        view.findViewById(R.id.linearCheckExt).setOnClickListener(this);
        noExtCheckBox = (CheckBox) view.findViewById(R.id.checkPref);
        noExtCheckBox.setOnCheckedChangeListener(this);
        
        // A missing argument falls back to type 1.
        type = getArguments().getInt("type", 1);
        SharedPreferences prefs = App.getPreferences();
        // The listener is already attached, so if this changes the checkbox state,
        // onCheckedChanged fires and commits the same stored value back.
        noExtCheckBox.setChecked(prefs.getBoolean("download_no_ext", false));
        // Shows the short folder title (fullPath false), underlined by wrapping it in an HTML <u>
        // tag.
        pathText.setText(Html.fromHtml("<u>" + getFolderTitle(false, type) + "</u>"));
        // After recreation the field is empty, so the list comes from audioContainer. If neither
        // source gives a list there is nothing to download, and dismissAllowingStateLoss() is
        // called.
        ensureAudioContainer();
        if (savedInstanceState != null)
            audios = audioContainer.getTracks();
        if (audios == null)
            dismissAllowingStateLoss();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Hands the current list to audioContainer so that onViewCreated can restore it when
        // savedInstanceState is non-null.
        audioContainer.setTracks(audios);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // The chooser's listener is set by a setter, not through its arguments, so the chooser
            // is found again by the tag used in onClick and rebound to this dialog.
            FoldersChooserDialog dialog = (FoldersChooserDialog) getFragmentManager().findFragmentByTag("FoldersChooserDialog");
            if (dialog != null)
                dialog.setItemActionListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linearPath:
                // Opens the chooser at the current short folder title. The tag
                // "FoldersChooserDialog" must match the lookup in onActivityCreated.
                FoldersChooserDialog dialog = FoldersChooserDialog.newInstance(666, getFolderTitle(false, type), true);
                dialog.setItemActionListener(this);
                dialog.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            case R.id.linearCheckExt:
                // Tapping the whole row flips the checkbox; onCheckedChanged then persists the new
                // value.
                noExtCheckBox.setChecked(!noExtCheckBox.isChecked());
                break;
            case R.id.buttonDownload:
                if (downloadTask != null) {
                    // ignore
                    return;
                }
                // save the check
                App.getPreferences().edit().putBoolean("no_ask_pre_download", askCheckBox.isChecked()).commit();
                Bundle args = getArguments();
                int color = args.getInt("icon");
                String path = args.getString("title");
                boolean noExt = noExtCheckBox.isChecked();
                // The branch is chosen from the first item only, so the list must hold at least
                // one track. The Dropbox path casts every item to AudioDropBox, so the list must
                // not mix track kinds.
                dismissAllowingStateLoss();
                if (audios.get(0) instanceof AudioVk)
                    startVkDownload(path, noExt, color);
                else
                    startDropboxDownload(noExt);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // commit() writes the preference synchronously on the UI thread, so "download_no_ext" is
        // stored before the next download reads it.
        App.getPreferences().edit().putBoolean("download_no_ext", isChecked).commit();
    }

    @Override
    public void onItemAction(String what, int how) {
        // what is the folder picked in the chooser. It is shown underlined and stored under the
        // preference key for this dialog's type.
        pathText.setText(Html.fromHtml("<u>" + what + "</u>"));
        // Type 2 writes the Dropbox folder key; every other type writes "foldertracks_download".
        String prefKey = type == 2?"dropboxfoldertracks_download":"foldertracks_download";
        App.getPreferences().edit().putString(prefKey, what).commit();
    }
    
    /**
     * path, noExt and icon are captured once and copied into every DownloadData the task builds.
     */
    private void startVkDownload(final String path, final boolean noExt, final int icon) {
        downloadTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // Runs on a worker thread. The cast succeeds because the params array is the
                // Void[0] passed to executeOnExecutor.
                return buildDownloadList((Void[]) objects);
            }

            protected ArrayList buildDownloadList(Void... params) {
                ArrayList toDownloadArray = new ArrayList();
                PlayerDatabase db = PlayerDatabase.getInstance();
                // Tracks for which isCached is true are skipped. For example, a list of 3 tracks
                // with 1 cached yields 2 DownloadData entries.
                for (Audio audio : (ArrayList<Audio>) audios) {
                    if (!db.isCached(audio)) {
                        toDownloadArray.add(new DownloadData(audio, noExt, icon, path));
                    }
                }
                return toDownloadArray;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Clears the in-progress guard that onClick checks.
                downloadTask = null;
                // The dialog was dismissed before the task started, so the application context is
                // used instead of the fragment's own.
                Context context = App.getInstance();
                ArrayList toDownloadArray = (ArrayList) o;

                // An empty result means the list was empty or every track was already cached; the
                // user gets a toast and no service start.
                if (toDownloadArray == null || toDownloadArray.size() == 0)
                    ToastUtils.showShort(context.getString(R.string.error_nothing_to_download));
                else {
                    Intent downloadingIntent = new Intent(context, DownloadingService.class);
                    downloadingIntent.setAction("act_downloads");
                    // The whole filtered list travels in one intent under "downloads".
                    downloadingIntent.putExtra("downloads", toDownloadArray);
                    context.startService(downloadingIntent);
                }
            }
        };
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    
    /**
     * Same flow as startVkDownload, but a Dropbox track counts as present when the database has a
     * local URL for its Dropbox path.
     */
    private void startDropboxDownload(final boolean noExt) {
        downloadTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return buildDropboxDownloadList((Void[]) objects);
            }

            protected ArrayList buildDropboxDownloadList(Void... params) {
                ArrayList toDownloadArray = new ArrayList();
                PlayerDatabase db = PlayerDatabase.getInstance();
                for (Audio audio : (ArrayList<Audio>) audios) {
                    String filePath = ((AudioDropBox) audio).getDropboxPath();
                    // A null local URL means no stored copy. The DownloadData then gets the cache
                    // file resolved from the Dropbox path and the file name taken from that path.
                    if (db.getDropboxLocalUrl(filePath) == null)
                        toDownloadArray.add(new DownloadData(
                                audio,
                                TrackFiles.resolveCacheFile(filePath, false),
                                TrackFiles.fileNameOf(filePath),
                                0,
                                null,
                                noExt));
                }
                return toDownloadArray;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Clears the guard and reports the result exactly as the other branch does.
                downloadTask = null;
                Context context = App.getInstance();
                ArrayList toDownloadArray = (ArrayList) o;

                if (toDownloadArray == null || toDownloadArray.size() == 0)
                    ToastUtils.showShort(context.getString(R.string.error_nothing_to_download));
                else {
                    Intent downloadingIntent = new Intent(context, DownloadingService.class);
                    downloadingIntent.setAction("act_downloads");
                    downloadingIntent.putExtra("downloads", toDownloadArray);
                    context.startService(downloadingIntent);
                }
            }
        };
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
