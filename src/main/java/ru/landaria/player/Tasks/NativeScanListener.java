/*
 * Receives results of a media scan: a filter deciding whether each track is processed, then one
 * call per track, cue sheet and playlist file found.
 */
package ru.landaria.player.Tasks;

public interface NativeScanListener {

   boolean needToProcessTrack(String path, String relativePath, int sizeBytes);

   void onGetAudio(String id, String path, String title, String artist, String album,
         String genre, int durationMs, int sizeBytes, int trackOrder, int year,
         int lastModifiedSec, int fileNameOffset, int format);

   void onGetCue(String cuePath, String cueContent);

   void onGetPls(String playlistPath, String playlistContent);
}
