package ru.landaria.player.Datas;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import ru.landaria.player.Helpers.AppLog;

/**
 * One notification preset: its title, colours and four text lines (0 title, 1 artist, 2 additional,
 * 3 count), each with bold, italic, font, size, line source and colour. Stored as a row of the
 * notif_pref table, and applied by writing it to the preferences NotificationBuilder reads.
 */
public class NotifPrefData implements Parcelable, Cloneable {
    public String title;
    public int backgroundColor, iconsColor, coverColor;
    public int notifTextColor0, notifTextColor1, notifTextColor2, notifTextColor3;
    public int textFont0, textFont1, textFont2, textFont3;
    public int textSize0, textSize1, textSize2, textSize3;
    public int textLine0, textLine1, textLine2, textLine3;
    public boolean textItalic0, textItalic1, textItalic2, textItalic3;
    public boolean textBold0, textBold1, textBold2, textBold3;

    public NotifPrefData() {
    }

    /**
     * Columns are read by name, so a row of any table version gives the same fields; a column the
     * version lacks leaves its field at the default.
     */
    public NotifPrefData(Cursor cursor, int version) {
        title = cursor.getString(cursor.getColumnIndex("_display_name"));
        backgroundColor = getInt(cursor, "wnotif_background");
        coverColor = getInt(cursor, "wnotif_art_color");
        iconsColor = getInt(cursor, "wnotif_icons");
        textBold0 = getInt(cursor, "wnotif_text_bold0") == 1;
        textItalic0 = getInt(cursor, "wnotif_text_italic0") == 1;
        textFont0 = getInt(cursor, "wnotif_text_font0");
        textSize0 = getInt(cursor, "wnotif_text_size0");
        textLine0 = getInt(cursor, "wnotif_text_line0");
        notifTextColor0 = getInt(cursor, "wnotiof_text_color0");
        textBold1 = getInt(cursor, "wnotif_text_bold1") == 1;
        textItalic1 = getInt(cursor, "wnotif_text_italic1") == 1;
        textFont1 = getInt(cursor, "wnotif_text_font1");
        textSize1 = getInt(cursor, "wnotif_text_size1");
        textLine1 = getInt(cursor, "wnotif_text_line1");
        notifTextColor1 = getInt(cursor, "wnotiof_text_color1");
        textBold2 = getInt(cursor, "wnotif_text_bold2") == 1;
        textItalic2 = getInt(cursor, "wnotif_text_italic2") == 1;
        textFont2 = getInt(cursor, "wnotif_text_font2");
        textSize2 = getInt(cursor, "wnotif_text_size2");
        textLine2 = getInt(cursor, "wnotif_text_line2");
        notifTextColor2 = getInt(cursor, "wnotiof_text_color2");
        textBold3 = getInt(cursor, "wnotif_text_bold3") == 1;
        textItalic3 = getInt(cursor, "wnotif_text_italic3") == 1;
        textFont3 = getInt(cursor, "wnotif_text_font3");
        textSize3 = getInt(cursor, "wnotif_text_size3");
        textLine3 = getInt(cursor, "wnotif_text_line3");
        notifTextColor3 = getInt(cursor, "wnotiof_text_color3");
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    /**
     * Writes the preset under the keys NotificationBuilder.loadPreferences reads (the colours under
     * "wnotiof_"). commit() is synchronous, so the values are stored when this returns.
     */
    public void saveToPreferences(SharedPreferences preferences) {
        preferences.edit().putInt("wnotif_background", backgroundColor).putInt("wnotif_icons", iconsColor)
                .putInt("wnotif_art_color", coverColor)
                .putInt("wnotiof_text_color0", notifTextColor0).putInt("wnotif_text_font0", textFont0)
                .putBoolean("wnotif_text_bold0", textBold0).putBoolean("wnotif_text_italic0", textItalic0)
                .putInt("wnotif_text_size0", textSize0).putInt("wnotif_text_line0", textLine0)
                .putInt("wnotiof_text_color1", notifTextColor1).putInt("wnotif_text_font1", textFont1)
                .putBoolean("wnotif_text_bold1", textBold1).putBoolean("wnotif_text_italic1", textItalic1)
                .putInt("wnotif_text_size1", textSize1).putInt("wnotif_text_line1", textLine1)
                .putInt("wnotiof_text_color2", notifTextColor2).putInt("wnotif_text_font2", textFont2)
                .putBoolean("wnotif_text_bold2", textBold2).putBoolean("wnotif_text_italic2", textItalic2)
                .putInt("wnotif_text_size2", textSize2).putInt("wnotif_text_line2", textLine2)
                .putInt("wnotiof_text_color3", notifTextColor3).putInt("wnotif_text_font3", textFont3)
                .putBoolean("wnotif_text_bold3", textBold3).putBoolean("wnotif_text_italic3", textItalic3)
                .putInt("wnotif_text_size3", textSize3).putInt("wnotif_text_line3", textLine3)
                .commit();
    }

    public NotifPrefData copy() {
        try {
            return (NotifPrefData) clone();
        } catch (CloneNotSupportedException e) {
            AppLog.logError(e);
            throw new IllegalStateException(e);
        }
    }

    NotifPrefData(Parcel parcel) {
        title = parcel.readString();
        backgroundColor = parcel.readInt();
        iconsColor = parcel.readInt();
        coverColor = parcel.readInt();
        int[] ints = parcel.createIntArray();
        boolean[] flags = parcel.createBooleanArray();
        notifTextColor0 = ints[0]; notifTextColor1 = ints[1]; notifTextColor2 = ints[2]; notifTextColor3 = ints[3];
        textFont0 = ints[4]; textFont1 = ints[5]; textFont2 = ints[6]; textFont3 = ints[7];
        textSize0 = ints[8]; textSize1 = ints[9]; textSize2 = ints[10]; textSize3 = ints[11];
        textLine0 = ints[12]; textLine1 = ints[13]; textLine2 = ints[14]; textLine3 = ints[15];
        textItalic0 = flags[0]; textItalic1 = flags[1]; textItalic2 = flags[2]; textItalic3 = flags[3];
        textBold0 = flags[4]; textBold1 = flags[5]; textBold2 = flags[6]; textBold3 = flags[7];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(backgroundColor);
        dest.writeInt(iconsColor);
        dest.writeInt(coverColor);
        dest.writeIntArray(new int[]{notifTextColor0, notifTextColor1, notifTextColor2, notifTextColor3,
                textFont0, textFont1, textFont2, textFont3, textSize0, textSize1, textSize2, textSize3,
                textLine0, textLine1, textLine2, textLine3});
        dest.writeBooleanArray(new boolean[]{textItalic0, textItalic1, textItalic2, textItalic3,
                textBold0, textBold1, textBold2, textBold3});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public NotifPrefData createFromParcel(Parcel source) {
            return new NotifPrefData(source);
        }

        @Override
        public NotifPrefData[] newArray(int size) {
            return new NotifPrefData[size];
        }
    };
}
