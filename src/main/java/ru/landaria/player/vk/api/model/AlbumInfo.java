/*
 * Holds one album as Moshi decodes it from JSON, with each field bound to the key in its @Json
 * annotation. Instances are Serializable and are compared by id alone.
 */
package ru.landaria.player.vk.api.model;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class AlbumInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @Json(name = "artist")
    private String artist;
    @Json(name = "artistid")
    private String artistId;
    @Json(name = "genres")
    private List genres;
    @Json(name = "html")
    private String description;
    @Json(name = "id")
    private String id;
    @Json(name = "img")
    private String image;
    @Json(name = "is_single")
    private Boolean single;
    @Json(name = "itunes_url")
    private String itunesUrl;
    @Json(name = "multiple_artists")
    private boolean multipleArtist;
    @Json(name = "title")
    private String title;
    @Json(name = "album_release_year")
    private Integer releaseYear;
    @Json(name = "track_count")
    private Integer trackCount;
    @Json(name = "tracks")
    private List<Track> tracks;

    /**
     * Two albums are equal when their ids match, whatever their other fields hold. id is
     * dereferenced on this side, so it must be set before comparing.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AlbumInfo))
            return false;
        AlbumInfo that = (AlbumInfo) o;
        return id.equals(that.id);
    }

    /**
     * Hashes id only, which matches equals, so albums with the same id take one slot in hash sets
     * and maps.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
