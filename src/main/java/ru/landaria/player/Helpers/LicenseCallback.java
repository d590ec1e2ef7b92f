/*
 * Receives license check failures as a numeric code, optionally with message text.
 */
package ru.landaria.player.Helpers;

public interface LicenseCallback {
    void onError(int code);

    void onErrorMessage(int code, String message);
}
