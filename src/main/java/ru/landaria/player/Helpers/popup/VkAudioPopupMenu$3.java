package ru.landaria.player.Helpers.popup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.vk.VkAccount;

final class VkAudioPopupMenu$3 implements java.util.concurrent.Callable
{
    final ArrayList audios;

    VkAudioPopupMenu$3(ArrayList audios)
    {
        this.audios = audios;
    }

    @Override
    public Object call()
        throws IOException, JSONException
    {
        return addAudiosToLibrary();
    }

    /**
     * The result reflects only the last track: with [ok, failed] it returns false, and an empty
     * list also returns false. Each successful track is rewritten in place to the new copy. Its
     * owner becomes the current user and its id becomes the returned id, so isOwnedByCurrentUser
     * then holds for it.
     */
    public Boolean addAudiosToLibrary()
        throws IOException, JSONException
    {
        boolean added = false;
        Iterator iterator = audios.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            AudioVk audio = (AudioVk)iterator.next();
            long newId = VkApi.getInstance().addAudio(audio.getAudioId(), audio.getOwnerId());
            // A positive returned id means the track was added.
            added = newId > 0L;
            if(added)
            {
                audio.setOwnerId(VkAccount.getInstance().userId);
                audio.setAudioId(newId);
            }
        } while(true);
        return added;
    }
}
