/*
 * Gives Dropbox track lists their shared menu, download and local-cache actions, working on
 * AudioDropBox items in the adapter. A single track goes straight to DownloadingService, and a
 * whole list goes through a background task that collects only uncached tracks. Either way a
 * PreDownloadDialog is shown instead unless the "no_ask_pre_download" preference is set. Removing
 * a cached file clears its PlayerDatabase mapping and, unless a scan is running, its row in the
 * "alltracks" table. The downloadTask field keeps a second bulk download from starting while one
 * is still collecting.
 */
package ru.landaria.player.Fragments.Dropbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.Dialogs.DeleteCacheDialog;
import ru.landaria.player.Dialogs.PreDownloadDialog;
import ru.landaria.player.Dialogs.ToDropBoxPlaylistDialog;
import ru.landaria.player.Fragments.AbstractListFragment;
import ru.landaria.player.Fragments.SettingsFragment;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.DatabaseHelper;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.DownloadingService;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.TaskFlags;
import ru.landaria.player.Utils.DownloadPathUtils;
import ru.landaria.player.Utils.ItemsList;
import ru.landaria.player.utils.ToastUtils;

public abstract class AbstractBoxListFragment extends AbstractListFragment {
   /**
    * Non-null only while a bulk collection started by downloadList is running; getPreviewTracks
    * does nothing until onPostExecute sets it back to null.
    */
   protected AsyncTask downloadTask;

   /**
    * Gives the Dropbox path for AudioDropBox items and null for any other Audio, including a null
    * argument, since instanceof is false for null.
    */
   public static String getAudioPath(Audio audio) {
      return audio instanceof AudioDropBox?((AudioDropBox)audio).getDropboxPath():null;
   }

   @Override
   protected String buildSearchArguments() {
      return this.getString(R.string.pull_to_r_check_internet);
   }

   /**
    * Every element is cast to AudioDropBox, so the list must hold only Dropbox tracks; for each
    * one the cached local file, if any, is deleted and its mapping dropped.
    */
   protected void deleteCachedFiles(ArrayList list) {
      PlayerDatabase cache = PlayerDatabase.getInstance();
      Iterator iterator = list.iterator();

      while(iterator.hasNext()) {
         String path = cache.getDropboxLocalUrl(((AudioDropBox)((Audio)iterator.next())).getDropboxPath());
         if(path != null) {
            File file = new File(path);
            // If the file exists but cannot be deleted, the loop moves on and keeps that track's
            // mapping; a missing file or a successful delete goes on to clear it.
            if(file.exists() && !file.delete()) {
               continue;
            }
         }

         cache.clearDropboxLocalUrl(path);
         // The track row keyed by the local path in "_data" is left alone while
         // TaskFlags.isScanning is set.
         if(!TaskFlags.isScanning) {
            DatabaseHelper.getInstance().database.delete("alltracks", "_data = ?", new String[]{path});
         }
      }

   }

   /**
    * With "no_ask_pre_download" on, the tracks are filtered off the main thread and queued in one
    * service call; otherwise the dialog takes over and downloadTask stays null.
    */
   protected void downloadList(final ArrayList list) {
      final FragmentActivity activity = getActivity();
      SharedPreferences preferences = SettingsFragment.getPreferences(activity);
      if(preferences.getBoolean("no_ask_pre_download", false)) {
         final boolean downloadNoExt = preferences.getBoolean("download_no_ext", false);
         // The background loop iterates this copy, so later changes to the caller's list do not
         // affect it.
         final ArrayList tracks = new ArrayList(list);
         this.downloadTask = new AsyncTask() {

            protected ArrayList collectDownloads(Void... params) {
               ArrayList downloads = new ArrayList();
               PlayerDatabase cache = PlayerDatabase.getInstance();
               Iterator iterator = tracks.iterator();

               int count = 0;
               while(iterator.hasNext()) {
                  Audio audio = (Audio)iterator.next();
                  String path = ((AudioDropBox)audio).getDropboxPath();
                  // only tracks that are not cached yet get queued
                  if(cache.getDropboxLocalUrl(path) == null) {
                     downloads.add(new DownloadData(audio, DownloadPathUtils.getDownloadPath(path, false), DownloadPathUtils.getFileName(path), 0, null, downloadNoExt));
                     ++count;
                  }

                  // Only queued tracks raise count, and the check runs after each track, so the
                  // loop stops once 501 downloads are collected; already cached tracks never count
                  // toward the cap.
                  if(count > 500) {
                     break;
                  }
               }

               return downloads;
            }

            @Override
            protected Object doInBackground(Object[] params) {
               return this.collectDownloads((Void[])params);
            }

            @Override
            protected void onPostExecute(Object result) {
               super.onPostExecute(result);
               ArrayList downloads = (ArrayList)result;
               if(downloads.size() > 0) {
                  Intent intent = new Intent(activity, DownloadingService.class);
                  intent.setAction("act_downloads");
                  intent.putExtra("downloads", downloads);
                  activity.startService(intent);
               } else {
                  ToastUtils.showShort(activity.getString(R.string.error) + activity.getString(R.string.error_nothing_to_download));
               }

               AbstractBoxListFragment.this.downloadTask = null;
            }
         };
         this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      } else {
         PreDownloadDialog.newInstance(list, 2).show(this.getFragmentManager(), "PreDownloadingDialog");
      }
   }

   @Override
   public void onDataChanged() {
   }

   /**
    * Each handled item hides the search keyboard and returns true; any other item goes to the
    * parent class.
    */
   @Override
   public boolean onItemMenuClick(MenuItem item, int position) {
      switch(item.getItemId()) {
      case R.id.itemToPlaylist:
         ArrayList list = new ArrayList();
         list.add(this.adapter.getItemAt(position));
         ToDropBoxPlaylistDialog.newInstance(list).show(this.getFragmentManager(), "ToDropBoxPlaylistDialog");
         this.hideSearchKeyboard();
         return true;
      case R.id.itemDownload:
         this.downloadTrack((Audio)this.adapter.getItemAt(position));
         this.hideSearchKeyboard();
         return true;
      case R.id.itemDeleteCache:
         this.deleteCache(position);
         this.hideSearchKeyboard();
         return true;
      case R.id.itemDeleteTrack:
         list = new ArrayList();
         list.add(this.adapter.getItemAt(position));
         // The track is removed from the Dropbox playlist named by this.title in the database
         // first, then from the list on screen.
         PlayerDatabase.getInstance().removeFromDropboxPlaylist(this.title, list);
         this.removeTrack(this.getMainActivity(), position);
         this.hideSearchKeyboard();
         return true;
      default:
         return super.onItemMenuClick(item, position);
      }
   }

   /**
    * When a cached file exists, it is deleted directly if "cache_no_ask" is set, or a
    * DeleteCacheDialog is shown, and the method returns.
    */
   public void deleteCache(int position) {
      MainActivity activity = this.getMainActivity();
      PlayerDatabase cache = PlayerDatabase.getInstance();
      Audio audio = (Audio)this.adapter.getItem(position);
      String path = cache.getDropboxLocalUrl(((AudioDropBox)audio).getDropboxPath());
      if(path != null) {
         File file = new File(path);
         if(file.exists()) {
            if(SettingsFragment.getPreferences(activity).getBoolean("cache_no_ask", false)) {
               if(file.delete()) {
                  cache.clearDropboxLocalUrl(path);
                  if(!TaskFlags.isScanning) {
                     DatabaseHelper.getInstance().database.delete("alltracks", "_data = ?", new String[]{path});
                  }

                  // The activity list is refreshed only after a successful delete; a failed delete
                  // keeps the mapping and shows an error toast.
                  activity.refreshList();
               } else {
                  ToastUtils.showShortRes(R.string.error);
               }
            } else {
               DeleteCacheDialog.newInstance(path, 3, audio, false, position).a(this.getFragmentManager(), "DeleteCacheDialog");
            }

            return;
         }
      }

      // Reached when there is no local path or the file is gone, so only the stale mapping is
      // dropped and the rows are redrawn.
      cache.clearDropboxLocalUrl(path);
      this.adapter.notifyDataSetChanged();
   }

   /**
    * A track that already has a local path is refused with a toast. Otherwise it goes to
    * DownloadingService as one "act_download_one" request or through PreDownloadDialog, depending
    * on "no_ask_pre_download".
    */
   public void downloadTrack(Audio audio) {
      Context context = this.getActivity();
      String dropboxPath = ((AudioDropBox)audio).getDropboxPath();
      if(PlayerDatabase.getInstance().getDropboxLocalUrl(dropboxPath) != null) {
         ToastUtils.showShort(this.getString(R.string.error) + this.getString(R.string.error_track_already_downloaded));
      } else {
         SharedPreferences preferences = SettingsFragment.getPreferences(context);
         if(preferences.getBoolean("no_ask_pre_download", false)) {
            String fileName = DownloadPathUtils.getFileName(dropboxPath);
            boolean downloadNoExt = preferences.getBoolean("download_no_ext", false);
            String downloadPath = DownloadPathUtils.getDownloadPath(dropboxPath, false);
            Intent intent = new Intent(context, DownloadingService.class);
            intent.setAction("act_download_one");
            intent.putExtra("download", new DownloadData(audio, downloadPath, fileName, 0, null, downloadNoExt));
            context.startService(intent);
         } else {
            PreDownloadDialog.newInstance(audio, 2).a(this.getFragmentManager(), "PreDownloadDialog");
         }
      }

   }

   /**
    * Behind the download-all menu item. It is ignored while a collection task is running, and an
    * empty or missing adapter gives a toast.
    */
   protected void getPreviewTracks() {
      if(this.downloadTask == null) {
         if(this.adapter != null && this.adapter.audioList.size() != 0) {
            this.downloadList(this.adapter.audioList);
         } else {
            ToastUtils.showShort(this.getString(R.string.error) + this.getString(R.string.error_nothing_to_download));
         }
      }

   }

   @Override
   public String getPlayingTrackPath() {
      int index = PlayingService.getCurrentIndex();
      // The bounds check turns a missing playlist or an out-of-range index into null; for example,
      // index -1, or index 3 in a three-track playlist.
      return PlayingService.playlist != null && index >= 0 && PlayingService.playlist.size() > index?getAudioPath((Audio)PlayingService.playlist.get(index)):null;
   }

   @Override
   protected String getTrackPath(int position) {
      // The position must be a valid index into PlayingService.playlist.
      return getAudioPath((Audio)PlayingService.playlist.get(position));
   }

   /**
    * Shows the status view with the error title and the given message, and registers
    * pull-to-refresh again so the user can retry.
    */
   protected void showError(String message) {
      this.emptyView.setTitle(this.getString(R.string.error));
      this.emptyView.setSubtitle(message);
      this.emptyView.show();
      if(this.pullToRefreshLayout != null) {
         this.getMainActivity().setupPullToRefresh(this, this.pullToRefreshLayout);
      }

   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      // Only folder and playlist lists get the download-all action.
      if(this.listType == ItemsList.DropBoxFolders || this.listType == ItemsList.DropBoxPlaylist) {
         inflater.inflate(R.menu.bar_download_all, menu);
      }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if(item.getItemId() == R.id.itemDownloadAll) {
         this.getPreviewTracks();
      }

      // The parent class still receives every item, including download-all.
      return super.onOptionsItemSelected(item);
   }
}
