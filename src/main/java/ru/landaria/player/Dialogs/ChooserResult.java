package ru.landaria.player.Dialogs;

/**
 * What the SD card folder chooser hands back: the item index the action was started for (kept in
 * the fragment arguments as "callback") and the real path of the picked tree.
 */
public class ChooserResult {
    public final int itemIndex;
    public final String path;

    public ChooserResult(int itemIndex, String path) {
        this.itemIndex = itemIndex;
        this.path = path;
    }
}
