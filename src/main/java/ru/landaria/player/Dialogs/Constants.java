package ru.landaria.player.Dialogs;

/**
 * Item ids of the folder popup menu that FoldersChooserDialog builds on a long click.
 */
class Constants {
    static final int MENU_RENAME_FOLDER = 1;
    static final int MENU_CHOOSE_FOLDER = 2;
    static final int MENU_DELETE_FOLDER = 3;
}
