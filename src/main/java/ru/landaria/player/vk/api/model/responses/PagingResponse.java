/*
 * Adds a total count, read from JSON, to a generic item list.
 */
package ru.landaria.player.vk.api.model.responses;

import com.squareup.moshi.Json;

public class PagingResponse<T> extends ItemsResponse<T> {
    /**
     * A primitive, so it stays 0 when it is not set.
     */
    @Json(name = "count")
    private int count;

    public int getCount() {
        return count;
    }
}
