/*
 * The three sources a list can come from. The current one is persisted as its ordinal under a
 * single preferences key, and PHONE is used when that key is absent.
 */
package ru.landaria.player.Datas.enums;

import android.content.SharedPreferences;

import ru.landaria.player.App;

public enum ListSection {
    PHONE,
    VK,
    DROPBOX;

    public static ListSection ofIndex(int index) {
        return ListSection.values()[index];
    }

    public static ListSection loadCurrent() {
        return ofIndex(App.getPreferences().getInt("state.list_section3", PHONE.ordinal()));
    }

    public static void saveCurrent(ListSection section) {
        SharedPreferences.Editor editor = App.getPreferences().edit();
        // putCurrent lets callers such as AbsStateData.save batch this write with others in one
        // editor. apply then writes asynchronously.
        putCurrent(section, editor);
        editor.apply();
    }

    public static void putCurrent(ListSection section, SharedPreferences.Editor editor) {
        editor.putInt("state.list_section3", section.ordinal());
    }
}
