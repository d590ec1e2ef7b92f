package ru.landaria.player.Helpers.popup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.vk.VkAccount;

final class VkAudioPopupMenu$3 implements java.util.concurrent.Callable
{
    final ArrayList audios;

    VkAudioPopupMenu$3(ArrayList arraylist)
    {
        audios = arraylist;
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
        boolean flag = false;
        Iterator iterator = audios.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            Audio audio = (Audio)iterator.next();
            AudioVk audiovk = (AudioVk)audio;
            Long long1 = Long.valueOf(VkApi.getInstance().addAudio(Long.valueOf(audiovk.getAudioId()), Long.valueOf(audiovk.getOwnerId())));
            // A positive returned id means the track was added.
            if(long1.longValue() > 0L)
                flag = true;
            else
                flag = false;
            if(flag)
            {
                audiovk.setOwnerId(VkAccount.getInstance().userId);
                audiovk.setAudioId(long1.longValue());
            }
        } while(true);
        return Boolean.valueOf(flag);
    }
}
