/*
 * Pairs a track id string with an Integer sequence number, both read from JSON.
 */
package ru.landaria.player.vk.api.model;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class TrackIdWithSeqNumber implements Serializable {
    private static final long serialVersionUID = 1L;
    @Json(name = "seq_no")
    private Integer seqNumber;

    @Json(name = "id")
    private String trackId;

    /**
     * Hashes trackId and then adds the unboxed seqNumber, so both must be non-null.
     */
    @Override
    public int hashCode() {
        int result = trackId.hashCode();
        result = 31 * result + seqNumber;
        return result;
    }
}
