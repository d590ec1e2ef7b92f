package ru.landaria.player.Apis;

/**
 * Listener of VkApi (VkApi.addListener): hears a call that waits for a captcha, a sign-in that
 * needs a validation step, and the end of the session (the server refused the token).
 */
public interface ApiCallback {
    void onResult(long queueId, String method, Params params);

    void onValidationError(ValidationErrorData errorData);

    void onFinished();
}
