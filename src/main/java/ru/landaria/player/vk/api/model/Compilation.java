/*
 * Holds a titled entry with a position and color and icon strings, filled by Moshi from the JSON
 * keys named in its @Json annotations.
 */
package ru.landaria.player.vk.api.model;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class Compilation implements Serializable {
    private static final long serialVersionUID = 1L;
    @Json(name = "color")
    private String color;
    @Json(name = "icon")
    private String icon;
    @Json(name = "id")
    private String id;
    @Json(name = "position")
    private Integer position;
    @Json(name = "title")
    private String title;


    @Override
    public int hashCode() {
        // Folds all five fields together with the usual multiply-by-31 scheme and counts a null
        // field as 0, so an instance with every field null hashes to 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (position != null ? position.hashCode() : 0);
        return result;
    }
}
