/*
 * Turns failures into user-facing text. getErrorMessage maps network exceptions to localized
 * strings and otherwise uses the exception's own message. getErrorHandler wraps that in a lazily
 * created Rx action that shows the text as a short toast. getPlaybackErrorMessage maps numeric
 * playback error codes to a localized string or a code-prefixed English text, and logError
 * forwards throwables to Crashlytics.
 */
package ru.landaria.player.utils;

import com.crashlytics.android.Crashlytics;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.R;

public final class ErrorMessages {

    /**
     * Created on the first getErrorHandler call and then shared by every caller.
     */
    private static rx.functions.Action1 errorHandler;

    public static rx.functions.Action1 getErrorHandler() {
        if (errorHandler == null) {
            // The emitted item is cast to Throwable, so this action suits error callbacks only.
            errorHandler = new rx.functions.Action1() {
                @Override
                public void call(Object o) {
                    showError((Throwable) o);
                }

                public void showError(Throwable throwable) {
                    ToastUtils.showShort(getErrorMessage(throwable));
                }
            };
        }
        return errorHandler;
    }

    /**
     * t must not be null. An unknown host takes precedence, then a socket timeout; any other
     * exception's message is used as is. A message mentioning the music API host is replaced with
     * a fixed English text, and a null message becomes the localized unknown-error string.
     */
    public static String getErrorMessage(Throwable t) {
        String message;
        if (t instanceof UnknownHostException) {
            message = ResourceUtils.getString2(R.string.check_internet);
        } else if (t instanceof SocketTimeoutException) {
            message = ResourceUtils.getString2(R.string.error_timeout);
        } else {
            message = t.getMessage();
            if (message != null && message.contains("music-api.example")) {
                message = "Internal server error. Sorry for our curve hands :(";
            } else if (message == null) {
                message = ResourceUtils.getString2(R.string.error_unknown);
            }
        }
        return message;
    }

    /**
     * A non-zero resource id wins and returns only the localized string. Otherwise the code is
     * prefixed to the English text. audio must not be null for codes 2 and 20.
     */
    public static String getPlaybackErrorMessage(Audio audio, int error) {
        String text = null;
        int messageRes = 0;
        switch (error) {
            case 1:
                messageRes = R.string.error_memory_unavailable;
                break;
            case 2:
                // Only for isVk() or isRemote() tracks does a missing network turn code 2 into the
                // check-internet message.
                if (audio.isVk() || audio.isRemote()) {
                    if (!PlayerUtils.isNetworkAvailable()) {
                        messageRes = R.string.check_internet;
                    } else {
                        text = "Can't open the file";
                    }
                } else {
                    text = "Can't open the file";
                }
                break;
            case 3:
                text = "Can't find a free/valid driver";
                break;
            case 4:
                text = "The sample buffer was lost";
                break;
            case 5:
                text = "Invalid handle";
                break;
            case 6:
                text = "Unsupported sample format";
                break;
            case 7:
                text = "Invalid position";
                break;
            case 8:
                // Besides choosing the text, this case calls App.initBass.
                App.initBass(App.getInstance());
                text = "Init has not been successfully called";
                break;
            case 9:
                text = "Start has not been successfully called";
                break;
            case 10:
                text = "SSL/HTTPS support isn't available";
                break;
            case 14:
                text = "Already initialized/paused/whatever";
                break;
            case 18:
                text = "Can't get a free channel";
                break;
            case 19:
                text = "An illegal type was specified";
                break;
            case 20:
                // For isVk() tracks, code 20 is shown as a blocked-track message instead of the
                // generic text.
                if (audio.isVk()) {
                    messageRes = R.string.error_track_is_blocked;
                } else {
                    text = "An illegal parameter was specified";
                }
                break;
            case 21:
                text = "No 3D support";
                break;
            case 22:
                text = "No EAX support";
                break;
            case 23:
                text = "Illegal device number";
                break;
            case 24:
                text = "Not playing";
                break;
            case 25:
                text = "Illegal sample rate";
                break;
            case 27:
                text = "The stream is not a file stream";
                break;
            case 29:
                text = "No hardware voices available";
                break;
            case 31:
                text = "The MOD music has no sequence data";
                break;
            case 32:
                text = "No internet connection could be opened";
                break;
            case 33:
                text = "Couldn't create the file";
                break;
            case 34:
                text = "Effects are not available";
                break;
            case 37:
                text = "Requested data is not available";
                break;
            case 38:
                text = "The channel is a \"decoding channel\"";
                break;
            case 39:
                text = "A sufficient DirectX version is not installed";
                break;
            case 40:
                messageRes = R.string.error_timeout;
                break;
            case 41:
                messageRes = R.string.error_audio_unsupported_format;
                break;
            case 42:
                text = "Unavailable speaker";
                break;
            case 43:
                text = "Invalid BASS version (used by add-ons)";
                break;
            case 44:
                text = "Codec is not available/supported";
                break;
            case 45:
                text = "The channel/file has ended";
                break;
            case 46:
                text = "The device is busy";
                break;
            // Any code not listed, such as 11, becomes the localized unknown-error string.
            default:
                messageRes = R.string.error_unknown;
                break;
        }
        // For example, error 7 gives "7 Invalid position", while error 40 gives only the localized
        // timeout string.
        return messageRes != 0 ? ResourceUtils.getString2(messageRes) : error + " " + text;
    }

    /**
     * Reports the throwable to Crashlytics without showing anything to the user.
     */
    public static void logError(Throwable throwable) {
        Crashlytics.logException(throwable);
    }
}
