/*
 * Runs a download queue: DownloadData items come in through start intents or direct calls and are
 * started one at a time from currentIndex. The service registers itself as each item's
 * DownloadListener. Progress and state callbacks are posted to the main-thread handler, where they
 * refresh the foreground notification, inform the bound ProgressCallback and move currentIndex on
 * when an item ends. Finished items are moved to their final path, tagged and recorded by the
 * static save helpers. The idle and bound flags together decide whether an empty queue only drops
 * the foreground notification or stops the service.
 */
package ru.landaria.player.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;

import ru.landaria.player.Activities.DummyActivity;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.DownloadData;
import ru.landaria.player.Datas.DownloadListener;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.TagEncData;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.ItemListState;
import ru.landaria.player.Fragments.PrefFragment;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.popup.VkAudioPopupMenu;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

public class DownloadingService extends Service implements DownloadListener {
    /**
     * Position of the item being loaded or waiting to load; each removal before it decrements it,
     * so it keeps pointing at the same item.
     */
    public volatile int currentIndex;
    /**
     * Raw list of DownloadData, null until the first enqueue; it may be the very list object
     * passed to enqueueAll.
     */
    volatile ArrayList downloads;
    /**
     * Bound UI callback; cleared on unbind, so every use checks it for null.
     */
    ProgressCallback listener;
    /**
     * Time in milliseconds of the last accepted progress update, used to limit onProgress to one
     * update per 500 ms.
     */
    volatile long lastProgressTime;
    /**
     * Created with the service on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * True while a client is bound; together with idle it chooses between stopForeground and
     * stopSelf.
     */
    private boolean bound;
    /**
     * True when no item is loading; enqueue, enqueueAll and requeue start a download only while it
     * is set.
     */
    private boolean idle;
    private final DownloadingBinder binder;

    public DownloadingService() {
        this.binder = new DownloadingBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.idle = true;
        this.bound = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is used without a null check. The close, play and pause actions come from the
        // progress notification's buttons built in buildProgressNotification.
        String action = intent.getAction();
        if (action != null) {
            DownloadData download;
            switch(action) {
                case "act_download_one":
                    download = intent.getParcelableExtra("download");
                    this.enqueue(download);
                    break;
                case "act_downloads":
                    ArrayList downloads = intent.getParcelableArrayListExtra("downloads");
                    this.enqueueAll(downloads);
                    break;
                // Cancels the current item; the listener gets the same index, which after the
                // removal holds the next item, if there is one.
                case "ru.landaria.player.action.close":
                    this.cancelAt(this.currentIndex);
                    if (this.listener != null) {
                        this.listener.onRemoved(this.currentIndex);
                    }
                    break;
                // Resumes the current item and reports state 1 for it.
                case "ru.landaria.player.action.play":
                    this.resumeDownload();
                    if (this.listener != null) {
                        this.listener.onStateChanged(1, this.currentIndex);
                    }
                    break;
                // Pauses the current item and reports state 2; as the last case it needs no break.
                case "ru.landaria.player.action.pause":
                    this.pauseDownload();
                    if (this.listener != null) {
                        this.listener.onStateChanged(2, this.currentIndex);
                    }
            }
        }

        // The system does not recreate the service after killing it, so the queue is lost with the
        // process.
        return START_NOT_STICKY;
    }

    /**
     * Appends a batch. When no queue exists yet, the given list object itself becomes the queue.
     * If nothing is loading, loading starts at the first new item, e.g. with 3 items already
     * queued it starts at index 3.
     */
    public void enqueueAll(ArrayList downloads) {
        int index;
        if (this.downloads == null) {
            this.downloads = downloads;
            index = 0;
        }
        else {
            index = this.downloads.size();
            this.downloads.addAll(downloads);
        }

        if (this.idle) {
            this.idle = false;
            this.currentIndex = index;
            this.startDownload();
        }
    }

    /**
     * Like enqueueAll for a single item: appended at the end and started only if the service is
     * idle.
     */
    public void enqueue(DownloadData download) {
        int index;
        if (this.downloads == null) {
            this.downloads = new ArrayList();
            this.downloads.add(download);
            index = 0;
        }
        else {
            index = this.downloads.size();
            this.downloads.add(download);
        }

        if (this.idle) {
            this.idle = false;
            this.currentIndex = index;
            this.startDownload();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // With nothing loading and no client bound, the service stops along with the task;
        // otherwise DummyActivity is launched in a new task and the service keeps running.
        if (this.idle && !this.bound) {
            this.stopSelf();
        }
        else {
            Intent intent = new Intent(this, DummyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }

        super.onTaskRemoved(rootIntent);
    }

    public void setListener(ProgressCallback listener) {
        this.listener = listener;
    }

    public ArrayList getDownloads() {
        return this.downloads;
    }

    /**
     * Pauses the current item and replaces the foreground notification with a paused one showing a
     * play button; does nothing if currentIndex is past the end.
     */
    public void pauseDownload() {
        if (this.downloads != null && this.downloads.size() > this.currentIndex) {
            DownloadData download = (DownloadData)this.downloads.get(this.currentIndex);
            download.pause();
            // Percent done, e.g. 250 of 1000 bytes gives 25; with both counts 0 the float division
            // yields NaN, which Math.round turns into 0.
            int progress = Math.round((float)download.loadedBytes * 100.0F / (float)download.totalBytes);
            Notification notification = this.buildProgressNotification(download.displayName, download.localPath, progress, false);
            this.startForeground(972, notification);
        }
    }

    /**
     * Resets an item to state 0 and moves it so it loads next. If idle it goes to the end and
     * starts at once; otherwise it lands right after the current item, e.g. queue [A,B,C,D] with C
     * current and requeue(0): A is removed, currentIndex drops from 2 to 1, and A is inserted at
     * 2, giving [B,C,A,D].
     */
    public void requeue(int index) {
        if (this.downloads != null && this.downloads.size() > index) {
            DownloadData download = (DownloadData)this.downloads.get(index);
            this.downloads.remove(index);
            download.state = 0;
            if (this.idle) {
                this.downloads.add(download);
                this.currentIndex = this.downloads.size() - 1;
                this.idle = false;
                this.startDownload();
            }
            else {
                // Keeps currentIndex on the same item after the removal shifted the later items
                // left.
                if (index < this.currentIndex) {
                    --this.currentIndex;
                }

                // When currentIndex already equals the size there is no current item to follow, so
                // the item is appended.
                if (this.currentIndex < this.downloads.size()) {
                    this.downloads.add(this.currentIndex + 1, download);
                }
                else {
                    this.downloads.add(download);
                }
            }
        }

    }

    /**
     * Removes one item. Removing the current one stops it, deletes its partial file and hands over
     * to the item that slides into the same index. Removing any other item only decrements
     * currentIndex when that item came before it.
     */
    public void cancelAt(int index) {
        if (this.downloads != null && this.downloads.size() > index) {
            int priorState;
            if (index == this.currentIndex) {
                DownloadData download = (DownloadData)this.downloads.get(index);
                priorState = download.state;
                download.pause();
                download.deleteFile();
                this.downloads.remove(index);
                // The next item now sits at the same index, so currentIndex needs no change.
                if (this.downloads.size() > this.currentIndex) {
                    // If the removed item was in state 2, the next one is also set to 2 and shown
                    // as paused at 0% instead of being started.
                    if (priorState == 2) {
                        download = (DownloadData)this.downloads.get(index);
                        download.state = 2;
                        Notification notification = this.buildProgressNotification(download.displayName, download.localPath, 0, false);
                        this.startForeground(972, notification);
                    }
                    else {
                        // startDownload skips forward past items not in state 0 and goes idle if
                        // none remain.
                        this.startDownload();
                    }
                }
                else {
                    // The removed item was the last one, so nothing is left to load.
                    this.goIdle();
                }
            }
            else {
                this.downloads.remove(index);
                if (index < this.currentIndex) {
                    --this.currentIndex;
                }
            }
        }

    }

    /**
     * Restarts the current item with this service reattached as its listener, and shows a
     * notification with a pause button and the stored progress.
     */
    public void resumeDownload() {
        if (this.downloads != null && this.downloads.size() > this.currentIndex) {
            DownloadData download = (DownloadData)this.downloads.get(this.currentIndex);
            download.setListener(this);
            download.startLoading();
            int progress = Math.round((float)download.loadedBytes * 100.0F / (float)download.totalBytes);
            Notification notification = this.buildProgressNotification(download.displayName, download.localPath, progress, true);
            this.startForeground(972, notification);
        }

    }

    /**
     * Empties the queue. The current item is detached from this service before it is paused and
     * its partial file deleted; the other items are only dropped from the list.
     */
    public void clearAll() {
        if (this.downloads != null) {
            if (this.currentIndex < this.downloads.size()) {
                DownloadData download = (DownloadData)this.downloads.get(this.currentIndex);
                download.setListener(null);
                download.pause();
                download.deleteFile();
            }

            this.downloads.clear();
        }

        this.goIdle();
    }

    /**
     * Drops every item in state 4 and decrements currentIndex for each one removed before it.
     */
    public void removeFinished() {
        if (this.downloads != null) {
            for(int i = 0; i < this.downloads.size(); ++i) {
                DownloadData download = (DownloadData)this.downloads.get(i);
                if (download.state == 4) {
                    this.downloads.remove(i);
                    if (i < this.currentIndex) {
                        --this.currentIndex;
                    }

                    // Steps back so the item that slid into slot i is checked as well, e.g. with
                    // [done, done, X] both done items are removed.
                    --i;
                }
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Marks a client as bound, so goIdle keeps the service alive and only drops the foreground
        // notification.
        this.bound = true;
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        this.bound = false;
        this.listener = null;
        // With nothing loading, unbinding also ends the service; while a download runs it stays in
        // the foreground.
        if (this.idle) {
            this.stopForeground(true);
            this.stopSelf();
        }

        return super.onUnbind(intent);
    }

    /**
     * Completes a saved track and returns its final path, or null when the copy fails. Tags are
     * written or read first, then the file is moved if it is not already in place.
     */
    public static String finishSave(Audio t, String filePath, File newFile) {
        SharedPreferences sp = App.getPreferences();
        String absPath = newFile.getAbsolutePath();
        String albumId;
        if (t instanceof AudioVk) {
            // VK tracks get title and artist written into the file, along with a key made of the
            // owner id, an underscore and the track id.
            albumId = ((AudioVk)t).getOwnerId() + "_" + t.getId();
            MainActivity.writeTitleArtist(absPath, t.getTitle(), t.getArtist(), albumId);
        }
        else {
            // The image key is taken before the file's tags are copied into t and again after, so
            // cached artwork is renamed to the key that matches the new tags.
            albumId = PlayerDatabase.getImageKey(t);
            TagEncData tags = TagEncData.readTagsDefault(absPath);
            tags.copyTo(t, PrefFragment.getCharsetName(sp));
            PlayerDatabase.getInstance().renameImageIdentifier(albumId, PlayerDatabase.getImageKey(t));
        }

        // When the downloaded file is not already at filePath, it is copied to filePath with the
        // extension stripped, and the download is deleted whether or not the copy succeeded.
        if (!absPath.equals(filePath)) {
            filePath = TrackFiles.stripExtension(filePath);
            boolean success = NeoFile.copy(newFile, new File(filePath));
            newFile.delete();
            if (!success) {
                filePath = null;
            }
        }
        else if (!WorkerThread.running) {
            // Only a file saved in place is inserted into the playlist database here, and only
            // while WorkerThread is not running.
            PlaylistDatabase.getInstance().insertTrack(filePath, newFile.getParent(), t.getAlbum(), t.getArtist(), t.getComposer(), t.getTitle(), t.getDuration(), t.getBitrate());
        }

        return filePath;
    }

    /**
     * Tags a cached track with the list and title resolved from PlayingService's current state;
     * the list's ordinal is passed as the action.
     */
    public static void cacheAudio(Audio t, String tempPath) {
        ItemListState trackState = VkAudioPopupMenu.resolveState(PlayingService.state, !PlayingService.editingLocked);
        updateCacheTags(t, trackState.list.ordinal(), trackState.getTitle(), tempPath);
    }

    /**
     * Any Audio that is not AudioVk is cast to AudioDropBox, so only those two types may be
     * passed.
     */
    public static void updateCacheTags(Audio t, int action, String title, String tempPath) {
        if (t instanceof AudioVk) {
            PlayerDatabase.getInstance().saveCachedVk(t, action, title, tempPath);
        }
        else {
            PlayerDatabase.getInstance().updateDropboxTrack(tempPath, t.getTitle(), t.getArtist(), ((AudioDropBox)t).getDropboxPath(), t.getAlbum(), t.getComposer(), t.getBitrate(), t.getDuration());
        }

    }

    /**
     * Runs on whatever thread delivers onStateChanged; saving happens there, while the toast and
     * the broadcast are posted to the main thread.
     */
    public void completeDownload(DownloadData download) {
        String fullPath = finishSave(download.audio, download.localPath, download.file);
        if (fullPath == null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showShort("Error to save cache");
                }
            });
        }
        else {
            // The VK flag comes from the section of the list the item was downloaded from.
            PlayingService.onAudioSaved(fullPath, download.audio, ItemList.ofIndex(download.sourceType).section == ListSection.VK);
            // sourceType serves as the action and folder as the title of the cache record.
            updateCacheTags(download.audio, download.sourceType, download.folder, fullPath);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Local broadcast telling in-app receivers that a track has been downloaded.
                    android.support.v4.content.LocalBroadcastManager.getInstance(DownloadingService.this).sendBroadcast((new Intent("ru.landaria.player.action.downloaded")).setPackage(DownloadingService.this.getPackageName()));
                }
            });
        }

    }

    @Override
    public void onStateChanged(final int state, final DownloadData data) {
        // Any other state is only forwarded to the listener, with the current index, on the main
        // thread.
        if (state != 4 && state != 3) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (DownloadingService.this.listener != null) {
                        DownloadingService.this.listener.onStateChanged(state, DownloadingService.this.currentIndex);
                    }

                }
            });
        }
        else {
            // states 3 and 4 end the current download; 4 also saves the file
            if (state == 4) {
                // Saving finishes before the queue advance is posted, so the file is in place
                // before the next item starts or the completion notification appears.
                this.completeDownload(data);
            }

            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (DownloadingService.this.downloads != null) {
                        int cnt = DownloadingService.this.downloads.size();
                        // A cancel or clear may already have removed the item that ended before
                        // this runs. In that case nothing advances.
                        if (cnt > DownloadingService.this.currentIndex && DownloadingService.this.downloads.get(DownloadingService.this.currentIndex) == data) {
                            int newIndex = DownloadingService.this.currentIndex + 1;
                            // When the ended item was the last one, the queue goes idle and the
                            // completed notification takes over id 972 from the progress
                            // notification.
                            if (newIndex == cnt) {
                                DownloadingService.this.goIdle();
                                NotificationManager manager = (NotificationManager)DownloadingService.this.getSystemService(NOTIFICATION_SERVICE);
                                Notification notification = DownloadingService.this.buildCompletedNotification(data);
                                manager.notify(972, notification);
                            }
                            else {
                                DownloadingService.this.currentIndex = newIndex;
                                // Without a network the next item is only marked state 2 and is
                                // not started.
                                if (PlayerUtils.isNetworkAvailable()) {
                                    DownloadingService.this.startDownload();
                                }
                                else {
                                    DownloadData next = (DownloadData)DownloadingService.this.downloads.get(DownloadingService.this.currentIndex);
                                    next.state = 2;
                                }
                            }

                            // The listener gets the ended state with the new currentIndex, or with
                            // the unchanged one when the queue went idle.
                            if (DownloadingService.this.listener != null) {
                                DownloadingService.this.listener.onStateChanged(state, DownloadingService.this.currentIndex);
                            }
                        }
                    }

                }
            });
        }

    }

    @Override
    public void onProgress(final long totalBytes, final long currentBytes) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // Accepts an update only if more than 500 ms have passed since the last accepted
                // one, e.g. after one at 1000 ms, one at 1400 ms is dropped and one at 1501 ms is
                // shown; the size check covers a queue that shrank in the meantime.
                if (time - 500L > DownloadingService.this.lastProgressTime && DownloadingService.this.currentIndex < DownloadingService.this.downloads.size()) {
                    DownloadingService.this.lastProgressTime = time;
                    DownloadData download = (DownloadData)DownloadingService.this.downloads.get(DownloadingService.this.currentIndex);
                    // Stores the byte counts on the item, so later pause and resume notifications
                    // show the same percentage.
                    download.loadedBytes = currentBytes;
                    download.totalBytes = totalBytes;
                    int progress = Math.round((float)currentBytes * 100.0F / (float)totalBytes);
                    Notification notification = DownloadingService.this.buildProgressNotification(download.displayName, download.localPath, progress, true);
                    // Calling startForeground again with the same id refreshes the existing
                    // notification.
                    DownloadingService.this.startForeground(972, notification);
                    if (DownloadingService.this.listener != null) {
                        DownloadingService.this.listener.onProgress(currentBytes, totalBytes, DownloadingService.this.currentIndex, progress);
                    }
                }

            }
        });
    }

    /**
     * Starts the item at currentIndex if it is in state 0; otherwise it moves to the next index
     * and retries, going idle at the end. It requires a non-null queue and a valid currentIndex.
     */
    final void startDownload() {
        DownloadData download = (DownloadData)this.downloads.get(this.currentIndex);
        if (download.state == 0) {
            download.setListener(this);
            this.idle = false;
            download.startLoading();
            int progress = Math.round((float)download.loadedBytes * 100.0F / (float)download.totalBytes);
            Notification notification = this.buildProgressNotification(download.displayName, download.localPath, progress, true);
            this.startForeground(972, notification);
        }
        else if (this.downloads.size() > this.currentIndex + 1) {
            ++this.currentIndex;
            this.startDownload();
        }
        else {
            this.goIdle();
        }

    }

    /**
     * Dismissable notification whose tap opens MainActivity with the downloaded track to play it;
     * the title depends on whether the item was cached or downloaded.
     */
    final Notification buildCompletedNotification(DownloadData download) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setOngoing(false);
        int textRes = download.cacheable ? R.string.cache_completed : R.string.download_complete;
        builder.setContentTitle(this.getString(textRes));
        builder.setContentText(download.localPath);
        builder.setSmallIcon(R.drawable.ic_action_accept);
        builder.setAutoCancel(true);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("ru.landaria.player.action.play_saved");
        intent.putExtra("track", (Parcelable)download.audio);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 6, so a tap plays the latest track.
        builder.setContentIntent(PendingIntent.getActivity(this, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        return builder.build();
    }

    /**
     * Builds the custom progress layout. albumTitle fills the artist line, and callers pass the
     * item's local path there. downloading picks the button icon and action: pause while loading,
     * play while paused.
     */
    private Notification buildProgressNotification(String track, String albumTitle, int progress, boolean downloading) {
        Notification notification = new Notification();
        RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.notif_download);
        remoteViews.setImageViewResource(R.id.notifPause, downloading ? R.drawable.list_pause : R.drawable.icon_play);
        Intent pauseIntent = new Intent(downloading ? "ru.landaria.player.action.pause" : "ru.landaria.player.action.play");
        remoteViews.setProgressBar(R.id.progressDownload, 100, progress, false);
        remoteViews.setTextViewText(R.id.notifTitle, track);
        remoteViews.setTextViewText(R.id.notifArtist, albumTitle);
        ComponentName componentName = new ComponentName(this, DownloadingService.class);
        Intent closeIntent = new Intent("ru.landaria.player.action.close");
        // Both button intents name this service explicitly, so they arrive in onStartCommand.
        closeIntent.setComponent(componentName);
        pauseIntent.setComponent(componentName);
        // Both pending intents use request code 0 but differ by action, so the system keeps them
        // apart.
        remoteViews.setOnClickPendingIntent(R.id.notifClose, PendingIntent.getService(this, 0, closeIntent, 0));
        remoteViews.setOnClickPendingIntent(R.id.notifPause, PendingIntent.getService(this, 0, pauseIntent, 0));
        notification.contentView = remoteViews;
        // Ongoing, so the user cannot swipe the progress notification away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.drawable.ic_action_download;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("view_downloads");
        notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // One muted tint is applied to the close, pause and album views.
        int mutedColor = this.getResources().getColor(R.color.notification_download_controls);
        remoteViews.setInt(R.id.notifClose, "setColorFilter", mutedColor);
        remoteViews.setInt(R.id.notifPause, "setColorFilter", mutedColor);
        remoteViews.setInt(R.id.notifAlbum, "setColorFilter", mutedColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The full notification is shown on the lock screen.
            notification.visibility = Notification.VISIBILITY_PUBLIC;
        }

        return notification;
    }

    /**
     * Marks the queue idle; a bound service keeps running without its foreground notification, and
     * an unbound one stops itself.
     */
    final void goIdle() {
        this.idle = true;
        if (this.bound) {
            this.stopForeground(true);
        }
        else {
            this.stopSelf();
        }

    }
}
