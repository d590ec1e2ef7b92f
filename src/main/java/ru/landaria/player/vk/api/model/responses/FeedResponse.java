/*
 * Extends the item list with a ref string and flattens the tracks of every feed item into one
 * list.
 */
package ru.landaria.player.vk.api.model.responses;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.vk.api.model.FeedItem;
import ru.landaria.player.vk.api.model.Track;

public class FeedResponse extends ItemsResponse<FeedItem> {
    @Json(name = "ref")
    private String reference;

    /**
     * Builds a new list on each call and appends each item's tracks in feed order. With items
     * holding 2 and 3 tracks the result has 5, with duplicates kept; no items gives an empty list.
     */
    public List<Track> getTracks() {
        final List<Track> result = new ArrayList<>();
        for (FeedItem post : getItems()) {
            result.addAll(post.getTracks());
        }
        return result;
    }
}
