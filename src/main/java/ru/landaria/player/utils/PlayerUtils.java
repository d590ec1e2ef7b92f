/*
 * Static helpers used across the player, mixing formatting, system queries and track loading. The
 * two formatTime methods turn a count of seconds into clock text. setAsRingtone writes a
 * MediaStore row for a track and registers it as the default ringtone. loadTracks maps a saved
 * PhoneStateData to the list of Audio it describes by dispatching on its ItemList kind. The other
 * methods read connectivity or telephony state, compare track lists, and pick a theme icon
 * attribute for each list kind.
 */
package ru.landaria.player.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Fragments.local.AlbumFragment;
import ru.landaria.player.Fragments.local.ArtistFragment;
import ru.landaria.player.Fragments.local.FoldersFragment;
import ru.landaria.player.Fragments.local.GenresFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.Helpers.PlaylistParser;
import ru.landaria.player.R;

public final class PlayerUtils {

    /**
     * Formats seconds as [h:]mm:ss; the hour part is only added when nonzero and is not
     * zero-padded, so 3725 gives "1:02:05" and 65 gives "01:05".
     */
    public static String formatTime(int pTime) {
        StringBuilder sb = new StringBuilder();
        int inHours = pTime / 3600;
        int inMinutes = pTime % 3600 / 60;
        if (inHours > 0) {
            sb.append(inHours).append(":");
        }

        if (inMinutes < 10) {
            sb.append("0");
        }
        sb.append(inMinutes).append(":");
        // Taking % 3600 before % 60 gives the same result as % 60 alone; it only strips whole
        // hours first.
        int inSeconds = pTime % 3600 % 60;
        if (inSeconds < 10) {
            sb.append("0");
        }
        sb.append(inSeconds);
        return sb.toString();
    }

    /**
     * With pShowSeconds false the hour part is always written and seconds are dropped, so 3725
     * gives "1:02" and 125 gives "0:02". With it true this behaves like the int overload, so 125
     * gives "02:05".
     */
    public static String formatTime(long pTime, boolean pShowSeconds) {
        StringBuilder sb = new StringBuilder();
        long inHours = pTime / 3600;
        long inMinutes = pTime % 3600 / 60;
        if (inHours > 0 || !pShowSeconds) {
            sb.append(inHours).append(":");
        }

        if (inMinutes < 10) {
            sb.append("0");
        }
        sb.append(inMinutes);
        if (pShowSeconds) {
            sb.append(":");
            long inSeconds = pTime % 3600 % 60;
            if (inSeconds < 10) {
                sb.append("0");
            }
            sb.append(inSeconds);
        }
        return sb.toString();
    }

    /**
     * Builds a MediaStore audio row for the track's file, flagged as a ringtone and not as music,
     * then makes the inserted row's URI the default ringtone. Any failure is reported to the user
     * through a toast.
     */
    public static void setAsRingtone(Audio pAudio) {
        Context app = App.getInstance();
        if (app.getContentResolver() == null) {
            ToastUtils.showShortRes(R.string.error);
            return;
        }

        Uri uri = null;
        ContentResolver resolver = app.getContentResolver();
        ContentValues content = new ContentValues();
        content.put(MediaStore.MediaColumns.DATA, pAudio.getPath());
        content.put(MediaStore.MediaColumns.TITLE, pAudio.getTitle());
        // File.length() yields 0 when the file does not exist, so a missing file still produces a
        // row with size 0.
        content.put(MediaStore.MediaColumns.SIZE, new File(pAudio.getPath()).length());
        content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        content.put(MediaStore.Audio.AudioColumns.ARTIST, pAudio.getArtist());
        content.put(MediaStore.Audio.AudioColumns.DURATION, pAudio.getDuration());
        content.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        content.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The content URI is chosen from the file path, so files on different volumes land in the
        // matching MediaStore table.
        Uri mediaContentUri = MediaStore.Audio.Media.getContentUriForPath(pAudio.getPath());
        // Default message for the case where insert returns null without throwing; a thrown
        // exception replaces it with the exception's message.
        String errorMsg = ResourceUtils.getString2(R.string.unknown);
        try {
            // Removing any existing row with the same DATA path first keeps the insert from
            // creating a second row for the same file.
            resolver.delete(mediaContentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{pAudio.getPath()});
            uri = resolver.insert(mediaContentUri, content);
        } catch (Exception e) {
            AppLog.logError(e);
            errorMsg = e.getMessage();
        }

        // uri stays null both when insert returned null and when delete or insert threw, so one
        // check covers both failures.
        if (uri == null) {
            ToastUtils.showShort(app.getString(R.string.error) + ": " + errorMsg);
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(app, app.getString(R.string.was_set_as_ringtone), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the application context from App, so it needs no caller context. A null active network
     * counts as offline.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * True only when the active network is connected and reports TYPE_WIFI. With no active network
     * it returns false.
     */
    public static boolean isWifiConnected(Context pContext) {
        ConnectivityManager connManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return activeNetwork != null
                && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected();
    }

    /**
     * Rebuilds a track list from saved state. Library, artist, album, genre and playlist kinds use
     * pData.title, while folder, entry-folder and .pls kinds use pData.path. Each path-based case
     * and the playlist case check existence first and fall back to a new empty list. Any kind not
     * listed, such as the network-backed ones, also yields an empty list.
     */
    public static ArrayList<Audio> loadTracks(PhoneStateData pData) {
        ArrayList<Audio> tracks;
        switch (pData.list) {
            case AllTracks:
                tracks = PlaylistDatabase.getAllTracks();
                break;
            case Artist:
                tracks = ArtistFragment.loadArtists(pData.title);
                break;
            case Album:
                tracks = AlbumFragment.queryTracks(pData.title);
                break;
            case Playlist:
                PlaylistDatabase db2 = PlaylistDatabase.getInstance();
                if (db2.playlistExists(pData.title)) {
                    tracks = db2.getPlaylistTracks(pData.title);
                } else {
                    tracks = new ArrayList<>();
                }
                break;
            case Folders:
                // Folders reads only the folder itself (second argument empty), while EntryFolder
                // below goes through queryTracksUnder.
                final File file = new File(pData.path);
                if (file.exists())
                    tracks = FoldersFragment.queryTracksInFolder(file, "");
                else
                    tracks = new ArrayList<>();
                break;
            case EntryFolder:
                final File file1 = new File(pData.path);
                if (file1.exists()) {
                    tracks = FoldersFragment.queryTracksUnder(file1);
                } else {
                    tracks = new ArrayList<>();
                }
                break;
            case PlsFile:
                if (new File(pData.path).exists()) {
                    tracks = PlaylistParser.parse(new File(pData.path), App.getInstance());
                } else {
                    tracks = new ArrayList<>();
                }
                break;
            case Genre:
                tracks = GenresFragment.loadGenres(pData.title);
                break;
            case RecentlyAdded:
                // The fixed name and the RecentlyAdded kind together select the query; this case
                // ignores title and path.
                tracks = PlaylistDatabase.getInstance().queryTracks("recentlyaddedblablatempstellioru",
                        ItemList.RecentlyAdded);
                break;
            default:
                tracks = new ArrayList<>();
        }
        return tracks;
    }

    /**
     * Order-sensitive, element-wise comparison using Audio.equals. Two references to the same
     * list, or two nulls, are equal. Exactly one null is unequal, and a size mismatch fails before
     * any element is compared.
     */
    public static boolean areListsEqual(List<Audio> pList1, List<Audio> pList2) {
        if (pList1 == pList2)
            return true;

        if (pList1 == null || pList2 == null)
            return false;

        final int size1 = pList1.size();
        if (size1 != pList2.size())
            return false;

        for (int i = 0; i < size1; i++) {
            if (!pList1.get(i).equals(pList2.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Returns a theme attribute id rather than a drawable, so the caller must resolve it against
     * the current theme. Several list kinds share one icon, and any kind not handled here throws
     * IllegalArgumentException.
     */
    public static int getMenuIconAttr(ItemList pList) {
        switch (pList) {
            case AllTracks:
            case MyMusicVk:
            case MyWallVk:
            case MySavedVk:
                return R.attr.menu_ic_music;
            case Artist:
                return R.attr.menu_ic_artist;
            case Album:
                return R.attr.menu_ic_album;
            case Playlist:
            case PlsFile:
            case RecentlyAdded:
            case DropboxPlaylist:
            case MyPlaylistsVk:
            case FriendsPlaylistVk:
            case GroupsPlaylistsVk:
                return R.attr.menu_ic_playlist;
            case SavedVk:
            case DropboxSaved:
                return R.attr.menu_ic_saved;
            case Folders:
            case EntryFolder:
            case DropboxFolders:
                return R.attr.menu_ic_folder;
            case PopularVk:
                return R.attr.menu_ic_popular;
            case GroupsMusicVk:
            case GroupsWallVk:
            case GroupsSavedVk:
                return R.attr.menu_ic_group;
            case FriendsWallVk:
            case FriendsMusicVk:
            case FriendsSavedVk:
                return R.attr.menu_ic_friend;
            case Genre:
                return R.attr.menu_ic_genre;
            case RecommendedVk:
                return R.attr.menu_ic_recommended;
            case SearchVk:
                return R.attr.menu_ic_search;
            default:
                throw new IllegalArgumentException("Unknown ItemList");
        }
    }


    /**
     * Сообщает, идёт ли звонок
     */
    public static boolean isInCall(Context pContext) {
        TelephonyManager manager = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
        // True for every call state other than CALL_STATE_IDLE, that is while ringing or off-hook.
        return (byte) (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE ? 0 : 1) == 1;//если не в состоянии ожидания - во время звонка
    }

    /**
     * Returns an empty string unless READ_PHONE_STATE is granted (checkSelfPermission gives 0 for
     * PERMISSION_GRANTED). Otherwise it returns whatever TelephonyManager.getDeviceId reports.
     */
    public static String getDeviceId2(Context pContext) {
        if (ContextCompat.checkSelfPermission(pContext, android.Manifest.permission.READ_PHONE_STATE) != 0)
            return "";

        TelephonyManager telephonyManager = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
}
