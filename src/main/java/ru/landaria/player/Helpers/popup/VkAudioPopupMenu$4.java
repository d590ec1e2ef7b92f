package ru.landaria.player.Helpers.popup;

import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.R;
import ru.landaria.player.utils.ToastUtils;
import rx.functions.Action1;

class VkAudioPopupMenu$4 implements Action1<Boolean>
{
    final VkAudioPopupMenu owner;
    final int position; 
    final AudioVk audio;

    VkAudioPopupMenu$4(VkAudioPopupMenu owner, int position, AudioVk audio)
    {
        this.owner = owner;
        this.position = position;
        this.audio = audio;
    }

    @Override
    public void call(Boolean result)
    {
        handleDislikeResult(result);
    }

    /**
     * A success toast appears only when removeIfSame reports a removal. Otherwise nothing is shown
     * on success.
     */
    public void handleDislikeResult(Boolean result)
    {
        if(result.booleanValue())
        {
            if(owner.removeIfSame(position, audio))
                ToastUtils.showShortRes(R.string.successfully);
        } else
        {
            ToastUtils.showShortRes(R.string.error_unknown);
        }
    }
}
