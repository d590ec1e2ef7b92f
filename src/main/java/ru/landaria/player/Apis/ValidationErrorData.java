package ru.landaria.player.Apis;

/**
 * A sign-in answered "need_validation": validationType is "2fa_sms" (phoneNumber is the masked
 * number the code went to) or "2fa_app"; any other type is finished in the browser at
 * validationError, the address the server gave.
 */
public class ValidationErrorData {
    public final String validationType;
    public final String phoneNumber;
    public final String validationError;
    public final String message;

    public ValidationErrorData(String validationType, String phoneNumber, String validationError, String message) {
        this.validationType = validationType;
        this.phoneNumber = phoneNumber;
        this.validationError = validationError;
        this.message = message;
    }
}
