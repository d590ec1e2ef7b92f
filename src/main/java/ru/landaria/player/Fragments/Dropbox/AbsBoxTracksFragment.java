/*
 * Base fragment for Dropbox track lists that adds bulk downloading and cache removal to the shared
 * track-list behaviour. In folder and playlist views the options menu gains a download-all item,
 * which passes the adapter's items to downloadTracks. When the user has opted out of being asked,
 * that method builds download requests on a background task and hands them to DownloadingService;
 * otherwise it opens a pre-download dialog. downloadTask holds the running task and is cleared
 * when it finishes, so downloadAll does nothing while a batch is still being collected.
 * removeFromCache deletes local copies of tracks and clears their database records.
 */
package ru.landaria.player.Fragments.Dropbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.DropboxStateData;
import ru.landaria.player.Dialogs.PreDownloadDialog;
import ru.landaria.player.Fragments.AbsTracksFragment;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.popup.DropboxContextMenuHelper;
import ru.landaria.player.Helpers.popup.TrackPopupController;
import ru.landaria.player.R;
import ru.landaria.player.Services.DownloadingService;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.adapters.AudioListAdapter;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

public abstract class AbsBoxTracksFragment extends AbsTracksFragment {


    /**
     * Non-null only while a download batch is being collected; downloadAll checks it so a second
     * batch is not started, and onPostExecute resets it.
     */
    protected AsyncTask downloadTask;

    /**
     * Refresh does nothing at this level.
     */
    @Override
    public void onRefresh() {
    }

    public TrackPopupController createActionHelper() {
        return new DropboxContextMenuHelper(this, this, true, stateData);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // stateData must be a DropboxStateData here. The download-all item appears only in
        // folder and playlist views.
        if(((DropboxStateData)stateData).list==ItemList.DropboxFolders||((DropboxStateData) stateData).list==ItemList.DropboxPlaylist)
            inflater.inflate(R.menu.bar_download_all, menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.itemDownloadAll:
                downloadAll();
                break;
        }
        // The base class still receives the item after download-all has been handled.
        return super.onOptionsItemSelected(item);
    }

    protected void downloadTracks(final ArrayList list){
        final FragmentActivity activity = getActivity();
        SharedPreferences p = App.getPreferences();
        // With the default of false, the pre-download dialog is shown instead of downloading
        // straight away.
        if(p.getBoolean("no_ask_pre_download",false)) {
            final boolean noExt = p.getBoolean("download_no_ext",false);
            // The background loop works on a copy of the list, so later changes to the caller's
            // list do not affect the iteration.
            final ArrayList tracks = new ArrayList(list);
            downloadTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] o) {
                    // The task is started with a Void[] array, so the cast of the params array
                    // holds.
                    return collectDownloads((Void[])o);
                }

                protected ArrayList collectDownloads(Void... params) {
                    ArrayList ds = new ArrayList<>();
                    PlayerDatabase db = PlayerDatabase.getInstance();
                    int i = 0;
                    for(Object e:tracks){
                        AudioDropBox d = (AudioDropBox)e;
                        String path = d.getDropboxPath();
                        // Only tracks without a local copy are queued
                        if(db.getDropboxLocalUrl(path) == null) {
                            String dst = TrackFiles.resolveCacheFile(path, false);
                            DownloadData download = new DownloadData(d,dst , TrackFiles.fileNameOf(path),0,null,noExt);
                            ds.add(download);
                            i++;
                        }
                        // i counts only queued tracks, and the check runs after the increment, so
                        // the loop stops once 501 requests exist. For example, a 700-track folder
                        // with nothing cached yields 501 downloads.
                        if (i > 500) break;
                    }
                    return ds;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    ArrayList list = (ArrayList)o;
                    // An empty result, either from empty input or because every track is already
                    // local, shows a toast and does not start the service.
                    if(list.size()>0){
                        Intent intent = new Intent(activity,DownloadingService.class);
                        intent.setAction("act_downloads");
                        intent.putExtra("downloads",list);
                        activity.startService(intent);
                    }
                    else
                        ToastUtils.showShort(activity.getString(R.string.error_nothing_to_download));
                    // Cleared on both outcomes so the next download-all can start.
                    downloadTask = null;
                }
            };
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        else
            PreDownloadDialog.newInstance(list,2).show(getFragmentManager(),"PreDownloadingDialog");
    }

    protected void downloadAll() {

        if(downloadTask == null) {
            // listSource is expected to be an AudioListAdapter; a null or empty adapter gives the
            // nothing-to-download toast.
            if(listSource!=null&&((AudioListAdapter)listSource).items.size()!=0)
                downloadTracks(((AudioListAdapter)listSource).items);
            else
                ToastUtils.showShort(getString(R.string.error_nothing_to_download));
        }
    }


    @Override
    protected String getEmptySubtitle() {
        return getString(R.string.pull_to_r_check_internet);
    }


    /**
     * Shows the error in the empty layout and re-attaches pull-to-refresh, so the user can retry
     * from the error screen.
     */
    protected void showError(String text){
        emptyLayout.setTitle(getString(R.string.error));
        emptyLayout.setSubtitle(text);
        emptyLayout.showGenericError();
        if (pullToRefresh != null) getMainActivity().attachPullToRefresh(this,pullToRefresh);
    }

    /**
     * Tracks without a recorded local URL are skipped. If the file exists but cannot be deleted,
     * the record is kept so the database still matches the disk; if the file is already gone, the
     * record is still cleared.
     */
    protected void removeFromCache(ArrayList tracks){
        PlayerDatabase db = PlayerDatabase.getInstance();
        for (Object track : tracks) {
            AudioDropBox d = (AudioDropBox) track;
            String path = d.getDropboxPath();
            String url = db.getDropboxLocalUrl(path);
            if (url == null)
                continue;
            NeoFile f = NeoFile.fromPath(url);
            if(f.exists()) {
                if(!f.delete())
                    continue;
            }
            db.clearDropboxLocalUrl(url);
            if(!WorkerThread.running)
                PlaylistDatabase.getInstance().database.delete("alltracks","_data = ?",new String[]{url});
        }
    }

}
