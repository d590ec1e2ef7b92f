/*
 * Callback interface with a single no-argument onStart method.
 */
package ru.landaria.player.Tasks;

public interface StartListener {
    void onStart();
}
