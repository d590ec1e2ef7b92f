/*
 * Groups a raw, untyped item list under month and year strings, all read from JSON by Moshi.
 * AlbumMonth and PlaylistMonth reuse it unchanged.
 */
package ru.landaria.player.vk.api.model;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class ItemsMonth implements Serializable {
    private static final long serialVersionUID = 2L;
    @Json(name = "items")
    private List items;
    @Json(name = "month")
    private String month;
    @Json(name = "year")
    private String year;

    /**
     * Mixes items, month and year in that order with factor 31. None of the three is null-checked,
     * so each must be set before hashing.
     */
    @Override
    public int hashCode() {
        int result = items.hashCode();
        result = 31 * result + month.hashCode();
        result = 31 * result + year.hashCode();
        return result;
    }
}
