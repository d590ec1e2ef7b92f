package ru.landaria.player.Helpers.popup;

import ru.landaria.player.utils.ErrorMessages;
import ru.landaria.player.utils.ToastUtils;
import rx.functions.Action1;

/**
 * Shared error handler for like and dislike. It shows the message ErrorMessages derives from the
 * throwable.
 */
final class VkAudioPopupMenu$1 implements Action1<Throwable>
{
    @Override
    public void call(Throwable error)
    {
        showError(error);
    }

    public void showError(Throwable error)
    {
        ToastUtils.showShort(ErrorMessages.getErrorMessage(error));
    }
}
