package ru.landaria.player.Dialogs;

/**
 * canSelect decides whether text may be accepted; onSelected then receives it.
 */
public interface InputCallback {
    public boolean canSelect(String text);

    public void onSelected(String text);
}
