/*
 * Callback that receives a Throwable when an operation fails.
 */
package ru.landaria.player.Tasks;

public interface ErrorListener {
    void onError(Throwable th);
}
