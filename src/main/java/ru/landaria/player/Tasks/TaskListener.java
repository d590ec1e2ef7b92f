/*
 * Callback pair taking a String message or an Object result.
 */
package ru.landaria.player.Tasks;

public interface TaskListener {
    void onMessage(String message);
    void onResult(Object result);
}
