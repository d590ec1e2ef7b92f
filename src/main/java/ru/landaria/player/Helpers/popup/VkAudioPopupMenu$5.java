package ru.landaria.player.Helpers.popup;

import java.io.IOException;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.vk.VkAccount;

class VkAudioPopupMenu$5 implements java.util.concurrent.Callable
{
    final VkAudioPopupMenu owner;
    final AudioVk audio;


    VkAudioPopupMenu$5(VkAudioPopupMenu owner, AudioVk audio)
    {
        this.owner = owner;
        this.audio = audio;
    }

    @Override
    public Object call()
        throws IOException, JSONException
    {
        return requestDislike();
    }

    /**
     * The delete uses the current user id as owner, not the track's owner id. The dislike item is
     * offered only for tracks owned by the current user.
     */
    public Boolean requestDislike()
        throws IOException, JSONException
    {
        return VkApi.getInstance().deleteAudio(audio.getAudioId(), VkAccount.getInstance().userId);
    }
}
