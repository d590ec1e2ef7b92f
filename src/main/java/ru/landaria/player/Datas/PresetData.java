/*
 * Plain holder for a preset made of a name, thirteen int bands, float and int values, a priority
 * and several flags. The three partial constructors each fill one group of fields and leave the
 * others at Java defaults. The Cursor constructor fills every field from one row in a fixed column
 * order.
 */
package ru.landaria.player.Datas;

import android.database.Cursor;

public class PresetData {


    public String name;

    public int band0,  band1, band2, band3, band4,  band5, band6, band7, band8, band9, band10, band11, band12;
    public boolean btn13, isDefault;

    public boolean btn14;
    public int priority;
    public float band16,  band17, band18, band19;


    public int band20;
    public int band21;
    public float band22, band23, band24;
    public boolean btn25;

    public boolean isStandart;

    /**
     * Fills bands 0–12 and the two flags; name, priority and every later value stay null, 0 or
     * false.
     */
    public PresetData(int band0, int band1, int band2, int band3, int band4, int band5, int band6, int band7, int band8, int band9, int band10, int band11, int band12, boolean btn13, boolean isDefault){
        this.band0 = band0;
        this.band1 = band1;
        this.band2 = band2;
        this.band3 = band3;
        this.band4 = band4;
        this.band5 = band5;
        this.band6 = band6;
        this.band7 = band7;
        this.band8 = band8;
        this.band9 = band9;
        this.band10 = band10;
        this.band11 = band11;
        this.band12 = band12;
        this.btn13 = btn13;
        this.isDefault = isDefault;
    }

    /**
     * Sets only the btn14, priority and band16–band19 group.
     */
    public PresetData(boolean btn14, int priority, float band16, float band17, float band18, float band19){
        this.btn14 = btn14;
        this.priority = priority;
        this.band16 = band16;
        this.band17 = band17;
        this.band18 = band18;
        this.band19 = band19;
    }

    /**
     * Sets only the band20–band24 and btn25 group.
     */
    public PresetData(int band20, int band21, float band22, float band23, float band24, boolean btn25){
        this.band20 = band20;
        this.band21 = band21;
        this.band22 = band22;
        this.band23 = band23;
        this.band24 = band24;
        this.btn25 = btn25;
    }

    /**
     * Columns must come in this exact order: 0 name, 1–13 band0–band12, 14–15 the two buttons, 16
     * priority, 17–20 floats, 21–22 ints, 23–25 floats, then 26–28 flags. Flags are stored as ints
     * and count as true only when the value is 1, so a stored 2 reads as false.
     */
    public PresetData(Cursor cursor){
        name = cursor.getString(0);
        band0 = cursor.getInt(1);
        band1 = cursor.getInt(2);
        band2 = cursor.getInt(3);
        band3 = cursor.getInt(4);
        band4 = cursor.getInt(5);
        band5 = cursor.getInt(6);
        band6 = cursor.getInt(7);
        band7 = cursor.getInt(8);
        band8 = cursor.getInt(9);
        band9 = cursor.getInt(10);
        band10 = cursor.getInt(11);
        band11 = cursor.getInt(12);
        band12 = cursor.getInt(13);
        btn13= cursor.getInt(14)== 1;
        btn14= cursor.getInt(15)== 1;
        priority = cursor.getInt(16);
        band16 = cursor.getFloat(17);
        band17 = cursor.getFloat(18);
        band18 = cursor.getFloat(19);
        band19 = cursor.getFloat(20);
        band20 = cursor.getInt(21);
        band21 = cursor.getInt(22);
        band22 = cursor.getFloat(23);
        band23 = cursor.getFloat(24);
        band24 = cursor.getFloat(25);
        btn25= cursor.getInt(26)== 1;
        isStandart = cursor.getInt(27)== 1;
        isDefault =  cursor.getInt(28) == 1;

    }
}
