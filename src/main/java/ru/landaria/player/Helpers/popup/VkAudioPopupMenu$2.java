package ru.landaria.player.Helpers.popup;

import ru.landaria.player.R;
import ru.landaria.player.utils.ToastUtils;
import rx.functions.Action1;

final class VkAudioPopupMenu$2 implements Action1<Boolean>
{
    @Override
    public void call(Boolean result)
    {
        showResult(result);
    }

    /**
     * Both null and false count as failure. Only true shows the success toast.
     */
    public void showResult(Boolean result)
    {
        if(result != null && result.booleanValue())
        {
            ToastUtils.showShortRes(R.string.successfully);
        } else
        {
            ToastUtils.showShortRes(R.string.error_unknown);
        }
    }
}
