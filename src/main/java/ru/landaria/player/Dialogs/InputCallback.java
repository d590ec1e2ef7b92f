package ru.landaria.player.Dialogs;

/**
 * nameExists tells whether text is already taken, and then it is refused; onSelected receives
 * an accepted text.
 */
public interface InputCallback {
    public boolean nameExists(String text);

    public void onSelected(String text);
}
