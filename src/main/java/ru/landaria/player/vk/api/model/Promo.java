/*
 * Holds one promotional item decoded by Moshi: an album id, a background color, an image URL,
 * texts, a resource URL, an integer type code and a raw track list.
 */
package ru.landaria.player.vk.api.model;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class Promo implements Serializable {
    private static final long serialVersionUID = 2L;
    @Json(name = "album_id")
    private String albumId;
    @Json(name = "background_color")
    private String backgroundColor;
    @Json(name = "from")
    private String fromTitle;
    @Json(name = "html")
    private String htmlText;
    @Json(name = "id")
    private String id;
    @Json(name = "img_url")
    private String imgUrl;
    @Json(name = "overlay_text")
    private String overlayText;
    @Json(name = "resource_url")
    private String promoUrl;
    @Json(name = "type")
    private int type;
    @Json(name = "title")
    private String title;
    @Json(name = "tracks")
    private List trackList;

    /**
     * Folds nine fields together with factor 31 and leaves out backgroundColor and title. id,
     * imgUrl and albumId are hashed without null checks, so they must be present. The other object
     * fields count as 0 when null, and type is added as its raw int.
     */
    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + (overlayText != null ? overlayText.hashCode() : 0);
        result = 31 * result + imgUrl.hashCode();
        result = 31 * result + type;
        result = 31 * result + albumId.hashCode();
        result = 31 * result + (htmlText != null ? htmlText.hashCode() : 0);
        result = 31 * result + (fromTitle != null ? fromTitle.hashCode() : 0);
        result = 31 * result + (promoUrl != null ? promoUrl.hashCode() : 0);
        result = 31 * result + (trackList != null ? trackList.hashCode() : 0);
        return result;
    }

    /**
     * Pairs each named kind with an integer code: ALBUM is 1, PLAYLIST is 2, WEB_PAGE is 3 and
     * UNKNOWN is -1.
     */
    public enum PromoType {
        ALBUM(1), PLAYLIST(2), UNKNOWN(-1), WEB_PAGE(3);

        private final int id;

        PromoType(int id) {
            this.id = id;
        }
    }
}
