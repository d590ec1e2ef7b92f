/*
 * Holds the appearance settings of one widget: background, icons, art color and cover visibility,
 * plus font, size, color, line, italic and bold for up to five text slots. These settings can be
 * loaded from and saved to SharedPreferences under keys suffixed with the widget key, read from a
 * Cursor row, or passed through a Parcel. The widget key decides which slots each path touches:
 * slots 0 and 1 always, slot 2 for keys that isSmallWidget accepts, and slots 3 and 4 for
 * isLargeWidget keys, except that loadPreferences also reads slot 3 for every small key. Because
 * every path branches on widgetKey, it must be set and non-null first.
 */
package ru.landaria.player.Datas;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import ru.landaria.player.Helpers.AppLog;

public class WidgetPrefData implements Parcelable, Cloneable {
    public boolean coverShow;
    public int background, icons, artColor;
    public String name;
    public String widgetKey;
    public int textFont0, textFont1, textFont2, textFont3, textFont4;
    public int textSize0, textSize1, textSize2, textSize3, textSize4;
    public int textColor0, textColor1, textColor2, textColor3, textColor4;
    public int textLine0, textLine1, textLine2, textLine3, textLine4;
    public boolean textItalic0, textItalic1, textItalic2, textItalic3, textItalic4;
    public boolean textBold0, textBold1, textBold2, textBold3, textBold4;

    /**
     * widgetKey is set before loading because every preference key is built by appending it.
     */
    public WidgetPrefData(SharedPreferences preferences, String key) {
        widgetKey = key;
        loadPreferences(preferences);
    }

    /**
     * Leaves every field at its default, including a null widgetKey; savePreferences and
     * writeToParcel call isSmallWidget on that key, so it has to be set before either is used.
     */
    public WidgetPrefData() {

    }

    /**
     * Column 1 is never read, and the key comes from the argument rather than the row. From column
     * 6 on, each slot takes six columns in the order bold, color, font, size, line, italic: slot 0
     * uses 6–11, slot 1 uses 12–17, slot 2 uses 18–23, slot 3 uses 24–29 and slot 4 uses 30–35.
     * Flags are true only when the column holds 1.
     */
    public WidgetPrefData(Cursor cursor, String key) {
        name = cursor.getString(0);
        widgetKey = key;
        background = cursor.getInt(2);
        artColor = cursor.getInt(3);
        icons = cursor.getInt(4);
        coverShow = cursor.getInt(5) == 1;
        textBold0 = cursor.getInt(6) == 1;
        textColor0 = cursor.getInt(7);
        textFont0 = cursor.getInt(8);
        textSize0 = cursor.getInt(9);
        textLine0 = cursor.getInt(10);
        textItalic0 = cursor.getInt(11) == 1;
        textBold1 = cursor.getInt(12) == 1;
        textColor1 = cursor.getInt(13);
        textFont1 = cursor.getInt(14);
        textSize1 = cursor.getInt(15);
        textLine1 = cursor.getInt(16);
        textItalic1 = cursor.getInt(17) == 1;
        // Keys outside isSmallWidget stop after slot 1 and leave the later slot fields at 0 and
        // false.
        if (isSmallWidget(key)) {
            textBold2 = cursor.getInt(18) == 1;
            textColor2 = cursor.getInt(19);
            textFont2 = cursor.getInt(20);
            textSize2 = cursor.getInt(21);
            textLine2 = cursor.getInt(22);
            textItalic2 = cursor.getInt(23) == 1;
            // Every isLargeWidget key is also a small key, so this inner check is reached for each
            // of them.
            if (isLargeWidget(key)) {
                textBold3 = cursor.getInt(24) == 1;
                textColor3 = cursor.getInt(25);
                textFont3 = cursor.getInt(26);
                textSize3 = cursor.getInt(27);
                textLine3 = cursor.getInt(28);
                textItalic3 = cursor.getInt(29) == 1;
                textBold4 = cursor.getInt(30) == 1;
                textColor4 = cursor.getInt(31);
                textFont4 = cursor.getInt(32);
                textSize4 = cursor.getInt(33);
                textLine4 = cursor.getInt(34);
                textItalic4 = cursor.getInt(35) == 1;
            }
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: three ints, a cover byte, name, key, then
     * font, size, color, line, italic and bold for each slot. widgetKey is read before the slot
     * branches, so the same key checks decide how many slots to read as decided how many were
     * written.
     */
    WidgetPrefData(Parcel parcel) {
        background = parcel.readInt();
        icons = parcel.readInt();
        artColor = parcel.readInt();
        // coverShow tests == 1 while the slot flags test != 0; writeToParcel only writes 0 or 1,
        // so both tests give the same result.
        coverShow = parcel.readByte() == 1;
        name = parcel.readString();
        widgetKey = parcel.readString();
        textFont0 = parcel.readInt();
        textSize0 = parcel.readInt();
        textColor0 = parcel.readInt();
        textLine0 = parcel.readInt();
        textItalic0 = parcel.readByte() != 0;
        textBold0 = parcel.readByte() != 0;
        textFont1 = parcel.readInt();
        textSize1 = parcel.readInt();
        textColor1 = parcel.readInt();
        textLine1 = parcel.readInt();
        textItalic1 = parcel.readByte() != 0;
        textBold1 = parcel.readByte() != 0;
        if (isSmallWidget(widgetKey)) {
            textFont2 = parcel.readInt();
            textSize2 = parcel.readInt();
            textColor2 = parcel.readInt();
            textLine2 = parcel.readInt();
            textItalic2 = parcel.readByte() != 0;
            textBold2 = parcel.readByte() != 0;
            if (isLargeWidget(widgetKey)) {
                textFont3 = parcel.readInt();
                textSize3 = parcel.readInt();
                textColor3 = parcel.readInt();
                textLine3 = parcel.readInt();
                textItalic3 = parcel.readByte() != 0;
                textBold3 = parcel.readByte() != 0;
                textFont4 = parcel.readInt();
                textSize4 = parcel.readInt();
                textColor4 = parcel.readInt();
                textLine4 = parcel.readInt();
                textItalic4 = parcel.readByte() != 0;
                textBold4 = parcel.readByte() != 0;
            }
        }
    }

    /**
     * Each key is a base name with widgetKey appended, so "text_size0" with "Widget4x2" gives
     * "text_size0Widget4x2". Missing entries fall back to these defaults: cover shown, slot 0
     * bold, font 0 and size 3 for every slot, and line values 2, 1, 12, 5 and 6 for slots 0 to 4.
     */
    public void loadPreferences(SharedPreferences sharedPreferences) {
        coverShow = sharedPreferences.getBoolean("cover_show" + widgetKey, true);
        background = sharedPreferences.getInt("background" + widgetKey, -1879048192);
        icons = sharedPreferences.getInt("icons" + widgetKey, -1);
        artColor = sharedPreferences.getInt("art_color" + widgetKey, -1);
        textFont0 = sharedPreferences.getInt("text_font0" + widgetKey, 0);
        textBold0 = sharedPreferences.getBoolean("text_bold0" + widgetKey, true);
        textItalic0 = sharedPreferences.getBoolean("text_italic0" + widgetKey, false);
        textSize0 = sharedPreferences.getInt("text_size0" + widgetKey, 3);
        textColor0 = sharedPreferences.getInt("text_color0" + widgetKey, -1772806);
        textLine0 = sharedPreferences.getInt("text_line0" + widgetKey, 2);
        textFont1 = sharedPreferences.getInt("text_font1" + widgetKey, 0);
        textBold1 = sharedPreferences.getBoolean("text_bold1" + widgetKey, false);
        textItalic1 = sharedPreferences.getBoolean("text_italic1" + widgetKey, false);
        textSize1 = sharedPreferences.getInt("text_size1" + widgetKey, 3);
        textColor1 = sharedPreferences.getInt("text_color1" + widgetKey, -1772806);
        textLine1 = sharedPreferences.getInt("text_line1" + widgetKey, 1);
        // Slot 3 is read here for every small key, not only for large ones. A small widget's slot
        // 3 fields therefore get stored values or defaults, while the Cursor and Parcel paths
        // leave them at 0 and false.
        if (isSmallWidget(widgetKey)) {
            textFont2 = sharedPreferences.getInt("text_font2" + widgetKey, 0);
            textBold2 = sharedPreferences.getBoolean("text_bold2" + widgetKey, false);
            textItalic2 = sharedPreferences.getBoolean("text_italic2" + widgetKey, false);
            textSize2 = sharedPreferences.getInt("text_size2" + widgetKey, 3);
            textColor2 = sharedPreferences.getInt("text_color2" + widgetKey, -1772806);
            textLine2 = sharedPreferences.getInt("text_line2" + widgetKey, 12);
            textFont3 = sharedPreferences.getInt("text_font3" + widgetKey, 0);
            textBold3 = sharedPreferences.getBoolean("text_bold3" + widgetKey, false);
            textItalic3 = sharedPreferences.getBoolean("text_italic3" + widgetKey, false);
            textSize3 = sharedPreferences.getInt("text_size3" + widgetKey, 3);
            textColor3 = sharedPreferences.getInt("text_color3" + widgetKey, -1772806);
            textLine3 = sharedPreferences.getInt("text_line3" + widgetKey, 5);

            if (isLargeWidget(widgetKey)) {
                textFont4 = sharedPreferences.getInt("text_font4" + widgetKey, 0);
                textBold4 = sharedPreferences.getBoolean("text_bold4" + widgetKey, false);
                textItalic4 = sharedPreferences.getBoolean("text_italic4" + widgetKey, false);
                textSize4 = sharedPreferences.getInt("text_size4" + widgetKey, 3);
                textColor4 = sharedPreferences.getInt("text_color4" + widgetKey, -1772806);
                textLine4 = sharedPreferences.getInt("text_line4" + widgetKey, 6);
            }
        }
    }

    /**
     * Exact, case-sensitive match against six keys; a null key throws NullPointerException because
     * equals is called on it.
     */
    public static boolean isSmallWidget(String key) {
        return key.equals("Widget4x1_1") || key.equals("Widget4x1_2") || key.equals("Widget4x2") ||
                key.equals("SmallWidget") || key.equals("SmallPrwWidget") || key.equals("SmallBiggerWidget");
    }

    /**
     * Both keys accepted here are also accepted by isSmallWidget, so large implies small.
     */
    public static boolean isLargeWidget(String key) {
        return key.equals("Widget4x2") || key.equals("SmallBiggerWidget");
    }

    /**
     * Each group is a separate edit committed synchronously, so up to six commits run one after
     * another on the calling thread and their results are ignored. Slot 3 is written only for
     * large keys, while loadPreferences reads it for every small key.
     */
    public void savePreferences(SharedPreferences sharedPreferences) {
        // name is not written to preferences; only the appearance values and the widget key suffix
        // are involved.
        sharedPreferences.edit().putInt("background" + widgetKey, background).putInt("icons" + widgetKey, icons).putInt("art_color" + widgetKey, artColor).putBoolean("cover_show" + widgetKey, coverShow).commit();
        sharedPreferences.edit().putBoolean("text_bold0" + widgetKey, textBold0).putBoolean("text_italic0" + widgetKey, textItalic0).putInt("text_color0" + widgetKey, textColor0).putInt("text_font0" + widgetKey, textFont0).putInt("text_size0" + widgetKey, textSize0).putInt("text_line0" + widgetKey, textLine0).commit();
        sharedPreferences.edit().putBoolean("text_bold1" + widgetKey, textBold1).putBoolean("text_italic1" + widgetKey, textItalic1).putInt("text_color1" + widgetKey, textColor1).putInt("text_font1" + widgetKey, textFont1).putInt("text_size1" + widgetKey, textSize1).putInt("text_line1" + widgetKey, textLine1).commit();
        if (isSmallWidget(widgetKey)) {
            sharedPreferences.edit().putBoolean("text_bold2" + widgetKey, textBold2).putBoolean("text_italic2" + widgetKey, textItalic2).putInt("text_color2" + widgetKey, textColor2).putInt("text_font2" + widgetKey, textFont2).putInt("text_size2" + widgetKey, textSize2).putInt("text_line2" + widgetKey, textLine2).commit();
            if (isLargeWidget(widgetKey)) {
                sharedPreferences.edit().putBoolean("text_bold3" + widgetKey, textBold3).putBoolean("text_italic3" + widgetKey, textItalic3).putInt("text_color3" + widgetKey, textColor3).putInt("text_font3" + widgetKey, textFont3).putInt("text_size3" + widgetKey, textSize3).putInt("text_line3" + widgetKey, textLine3).commit();
                sharedPreferences.edit().putBoolean("text_bold4" + widgetKey, textBold4).putBoolean("text_italic4" + widgetKey, textItalic4).putInt("text_color4" + widgetKey, textColor4).putInt("text_font4" + widgetKey, textFont4).putInt("text_size4" + widgetKey, textSize4).putInt("text_line4" + widgetKey, textLine4).commit();
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a field-by-field copy; every field is a primitive or a String, so the
        // copy shares no mutable state with the original.
        WidgetPrefData clone = (WidgetPrefData) super.clone();
        clone.name = name;
        clone.widgetKey = widgetKey;
        return clone;
    }

    public WidgetPrefData copy() {
        try {
            // The class implements Cloneable, so Object.clone does not throw here; the catch logs
            // the checked exception and rethrows it unchecked, which spares callers from handling
            // it.
            return (WidgetPrefData) clone();
        } catch (CloneNotSupportedException e) {
            AppLog.logError(e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract that the Parcel constructor reads back, so a new field
        // must be added at the same position on both sides.
        dest.writeInt(background);
        dest.writeInt(icons);
        dest.writeInt(artColor);
        // Booleans are written as single bytes, either 0 or 1.
        dest.writeByte((byte) (coverShow ? 1 : 0));
        dest.writeString(name);
        dest.writeString(widgetKey);
        dest.writeInt(textFont0);
        dest.writeInt(textSize0);
        dest.writeInt(textColor0);
        dest.writeInt(textLine0);
        dest.writeByte((byte) (textItalic0 ? 1 : 0));
        dest.writeByte((byte) (textBold0 ? 1 : 0));
        dest.writeInt(textFont1);
        dest.writeInt(textSize1);
        dest.writeInt(textColor1);
        dest.writeInt(textLine1);
        dest.writeByte((byte) (textItalic1 ? 1 : 0));
        dest.writeByte((byte) (textBold1 ? 1 : 0));
        // The slot branches use the same key checks as the reader, so both sides agree on how many
        // slot groups follow.
        if (isSmallWidget(widgetKey)) {
            dest.writeInt(textFont2);
            dest.writeInt(textSize2);
            dest.writeInt(textColor2);
            dest.writeInt(textLine2);
            dest.writeByte((byte) (textItalic2 ? 1 : 0));
            dest.writeByte((byte) (textBold2 ? 1 : 0));
            if (isLargeWidget(widgetKey)) {
                dest.writeInt(textFont3);
                dest.writeInt(textSize3);
                dest.writeInt(textColor3);
                dest.writeInt(textLine3);
                dest.writeByte((byte) (textItalic3 ? 1 : 0));
                dest.writeByte((byte) (textBold3 ? 1 : 0));
                dest.writeInt(textFont4);
                dest.writeInt(textSize4);
                dest.writeInt(textColor4);
                dest.writeInt(textLine4);
                dest.writeByte((byte) (textItalic4 ? 1 : 0));
                dest.writeByte((byte) (textBold4 ? 1 : 0));
            }
        }
    }

    /**
     * Raw Creator type; createFromParcel uses the package-private Parcel constructor, which reads
     * fields in writeToParcel order.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public WidgetPrefData createFromParcel(Parcel source) {
            return new WidgetPrefData(source);
        }

        @Override
        public WidgetPrefData[] newArray(int size) {
            return new WidgetPrefData[size];
        }
    };
}
