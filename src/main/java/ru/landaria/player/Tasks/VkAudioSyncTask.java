/*
 * Runs a background album update for a list of audios, driven by run's three arguments: a flag,
 * the list and the album id. When the flag is true, addAudioIds sends the audio ids to moveToAlbum
 * in comma-separated batches. Otherwise deleteAudios makes one request per audio: moveToAlbum for
 * audios in the cached my-music set and addAudioToAlbum for the rest. checkAudiosExist calls
 * deleteAudio on every audio and reports whether all calls returned true. Network and parse errors
 * from VkApi propagate out of process.
 */
package ru.landaria.player.Tasks;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Helpers.PlayerDatabase;

public class VkAudioSyncTask extends ContextTask {
    public VkAudioSyncTask(Context context) {
        super(context);
    }

    public static void addAudioIds(ArrayList<Audio> audios, VkApi vkApi, long albumId) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();

        int count = audios.size();
        for (int i = 0; i < count; i++) {
            StringBuilder tempSb;
            int length = sb.length();
            if (length != 0)
                tempSb = sb.append(",").append(audios.get(i).getId());
            else
                tempSb = sb.append(audios.get(i).getId());
            sb = tempSb;

            // length is measured before this id was appended, so a batch is sent once it already
            // held 300 or more characters. With 9-digit ids that happens after the 32nd id, when
            // 309 characters were there before appending.
            if (length >= 300) {
                vkApi.moveToAlbum(albumId, sb.toString());
                sb = new StringBuilder();
            }
        }

        // Sends the remainder; an empty list makes no request at all.
        if (sb.length() != 0) {
            vkApi.moveToAlbum(albumId, sb.toString());
        }
    }

    public static boolean checkAudiosExist(ArrayList<Audio> audios, VkApi vkApi) throws IOException, JSONException {
        boolean success = true;
        int count = audios.size();
        for (int i = 0; i < count; i++) {
            Audio audio = audios.get(i);

            // The non-short-circuit &= still calls deleteAudio for every audio after a failure.
            // Each element must be an AudioVk or the cast throws, and an empty list returns true.
            success &= vkApi.deleteAudio(audio.getId(), ((AudioVk) audio).getOwnerId());
        }
        return success;

    }

    public static void deleteAudios(ArrayList<Audio> audios, VkApi vkApi, long albumId) throws IOException, JSONException {
        int count = audios.size();

        Set<AudioVk> myMusicVkAudios = PlayerDatabase.getInstance().getMyMusicCachedSet();
        for (int i = 0; i < count; i++) {
            Audio audio = audios.get(i);
            long id = audio.getId();
            long owner = ((AudioVk) audio).getOwnerId();
            // Membership is decided by the set's contains, so it depends on how AudioVk defines
            // equality.
            if (myMusicVkAudios.contains(audio)) {
                vkApi.moveToAlbum(albumId, String.valueOf(id));
            } else {
                vkApi.addAudioToAlbum(id, owner, albumId);
            }
        }
    }

    @Override
    protected Object process(Object[] objects) throws IOException, JSONException {
        return run(objects);
    }

    protected Boolean run(Object... data) throws IOException, JSONException {
        // Expects exactly this order: Boolean, ArrayList of Audio, Long. Other types fail the
        // casts, and a null flag or id fails on unboxing.
        boolean addToAlbum = (Boolean) data[0];
        @SuppressWarnings("unchecked")
        ArrayList<Audio> audios = (ArrayList<Audio>) data[1];
        long albumId = (Long) data[2];
        if (addToAlbum)
            addAudioIds(audios, VkApi.getInstance(), albumId);
        else
            deleteAudios(audios, VkApi.getInstance(), albumId);
        return true;
    }

}
