/*
 * Finds a cover image for a track, downloads it to local storage and records the track-to-image
 * mapping in the database. Across all instances, at most three downloads run at once, and only one
 * per image key. A shared synchronized set holds the keys being fetched: canDownload is a quick
 * unlocked pre-check, and download repeats the check under the set's lock before claiming the key.
 */
package ru.landaria.player.Tasks;

import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.landaria.player.Apis.CoverApi;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Dialogs.CoversDialog;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.TrackFiles;

public class CoverDownloadTask implements Callable {

   private static volatile Set<String> activeDownloads = Collections.synchronizedSet(new HashSet<String>());
   private final Audio audio;
   private final String cacheKey;

   public CoverDownloadTask(Audio audio) {
      this.audio = audio;
      cacheKey = PlayerDatabase.getImageKey(audio);
   }

   public static boolean canDownload(Audio audio) {
      // The count is checked before the key, so any key is refused while three downloads are
      // running.
      if (activeDownloads.size() >= 3) {
         return false;
      }
      String key = PlayerDatabase.getImageKey(audio);
      return !TextUtils.isEmpty(key) && !activeDownloads.contains(key);
   }

   @Override
   public Object call() {
      return download();
   }

   public String download() {
      AppLog.logInfo("cover: start downloading, audio = " + audio + ", size of pool = " + activeDownloads.size());
      synchronized (activeDownloads) {
         // add returns false when the key is already present, so a second task for the same key
         // returns null instead of downloading twice.
         if (activeDownloads.size() >= 3 || !activeDownloads.add(cacheKey)) {
            return null;
         }
      }
      String coverPathLocal = downloadCover();
      // The key is released after downloadCover returns, which catches its own exceptions.
      activeDownloads.remove(cacheKey);
      return coverPathLocal;
   }

   private String downloadCover() {
      String coverPathLocal = null;
      NeoFile tmpFile = null;
      try {
         String[] urls = CoverApi.searchCoversByTrack(audio);
         PlayerDatabase db = PlayerDatabase.getInstance();
         // Example: a first URL of "ab" has no dot, so the "no_media" marker is stored for this
         // key.
         if (urls == null || urls.length < 1 || urls[0].length() < 2 || !urls[0].contains(".")) {
            // Remember that no cover was found for this track
            db.saveImage(cacheKey, "no_media", "no_media", false);
            return null;
         }
         String imagePath = db.getImagePathByUrl(urls[0]);
         // If an image already downloaded from this URL still exists on disk, its file is reused.
         // Only the mapping for this key is saved, and null is returned.
         if (imagePath != null && new File(imagePath).exists()) {
            db.saveImage(cacheKey, imagePath, urls[0], false);
            return null;
         }
         String url = urls[0];
         coverPathLocal = CoversDialog.buildCoverPath(url, cacheKey);
         tmpFile = NeoFile.fromPath(TrackFiles.parentPath(coverPathLocal))
            .child(TrackFiles.fileNameOf(coverPathLocal));
         AlbumArtLoader.downloadTo(url, tmpFile);

         db.saveImage(cacheKey, coverPathLocal, url, false);
         return coverPathLocal;
      } catch (Exception e) {
         // Deletes the partly written file, so a failed download leaves nothing at the cover path.
         if (tmpFile != null) tmpFile.delete();
      }
      return null;
   }
}
