/*
 * Holds an image's pixel width and height plus two URL strings, a regular one and a large one,
 * mapped from JSON by Moshi; it has no behaviour.
 */
package ru.landaria.player.vk.api.model;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class Photo implements Serializable {
    private static final long serialVersionUID = 1L;
    @Json(name = "height")
    private int height;
    @Json(name = "large_photo")
    private String largeUrl;
    @Json(name = "photo")
    private String url;
    @Json(name = "width")
    private int width;

}
