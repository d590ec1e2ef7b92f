/*
 * Describes a playlist as Moshi decodes it: identity, title, owner, cover and thumbnail images,
 * sequence numbers and an update timestamp. Only count, id, title and readOnly have accessors, and
 * title is the one field that can be changed after decoding.
 */
package ru.landaria.player.vk.api.model;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;
    @Json(name = "author")
    private String author;
    @Json(name = "color")
    private String color;
    @Json(name = "count")
    private Integer count;

    @Json(name = "cover")
    private PlaylistImage cover;

    @Json(name = "following")
    private Boolean following;
    @Json(name = "id")
    private String id;
    @Json(name = "owner")
    private Profile owner;
    @Json(name = "read_only")
    private Boolean readOnly;
    @Json(name = "seq_num")
    private Integer seqNumber;
    @Json(name = "state_seq_num")
    private Integer stateSeqNumber;
    @Json(name = "thumbs")
    private List<PlaylistImage> thumbs;
    @Json(name = "title")
    private String title;
    @Json(name = "type")
    private Type type;
    @Json(name = "update_timestamp")
    private Long updateTimestamp;


    /**
     * Unboxes the Integer count, so the call throws NullPointerException when the response had no
     * count.
     */
    public int getCount() {
        return count;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unboxes readOnly, so it must have been decoded before this is called.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    public enum Type {
        @Json(name = "favorites")
        favorites,
        @Json(name = "my")
        my

    }
}
