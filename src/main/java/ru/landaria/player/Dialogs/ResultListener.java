/*
 * Callback receiving a request code, request string and id.
 */
package ru.landaria.player.Dialogs;

public interface ResultListener {
    public void onResult(int fromRequest, String request, int id);
}
