/*
 * A base response holding one generic list read from the JSON items key, shared by the paging,
 * feed and search result types.
 */
package ru.landaria.player.vk.api.model.responses;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class ItemsResponse<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    @Json(name = "items")
    private List<T> items;

    /**
     * Returns the decoded list itself, not a copy.
     */
    public List<T> getItems() {
        return items;
    }
}
