/*
 * Extends a plain item list with a more_items flag, read through isMoreItems, so one section of a
 * search result can report whether more items exist.
 */
package ru.landaria.player.vk.api.model;

import com.squareup.moshi.Json;

import java.io.Serializable;

import ru.landaria.player.vk.api.model.responses.ItemsResponse;

public class CompositeSearchItems<T> extends ItemsResponse<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so it reads false when it is not set.
     */
    @Json(name = "more_items")
    private boolean moreItems;

    public boolean isMoreItems() {
        return moreItems;
    }
}
