/*
 * Mutable holder pairing a cover bitmap with its MIME type, size and description.
 */
package ru.landaria.player.Datas;

import android.graphics.Bitmap;

public class TagPicData {
    public Bitmap cover;
    public String mimeType;
    public int size;
    public String description;
}
