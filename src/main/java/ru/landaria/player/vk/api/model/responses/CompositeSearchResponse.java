/*
 * Carries one combined search result in four sections: global and user tracks, plus group and user
 * profiles. Each section is a CompositeSearchItems with its own more-items flag. The getters
 * return the sections as decoded, and hasGroups and hasUsers test whether the profile sections
 * hold anything.
 */
package ru.landaria.player.vk.api.model.responses;

import com.squareup.moshi.Json;

import java.io.Serializable;

import ru.landaria.player.vk.api.model.CompositeSearchItems;
import ru.landaria.player.vk.api.model.Profile;
import ru.landaria.player.vk.api.model.Track;

public class CompositeSearchResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    @Json(name = "global_music")
    private CompositeSearchItems<Track> globalTracks;
    @Json(name = "groups")
    private CompositeSearchItems<Profile> groups;
    @Json(name = "user_music")
    private CompositeSearchItems<Track> userTracks;
    @Json(name = "users")
    private CompositeSearchItems<Profile> users;

    public CompositeSearchItems<Track> getGlobalTracks() {
        return globalTracks;
    }

    public CompositeSearchItems<Profile> getGroups() {
        return groups;
    }

    public CompositeSearchItems<Track> getUserTracks() {
        return userTracks;
    }

    public CompositeSearchItems<Profile> getUsers() {
        return users;
    }

    /**
     * Dereferences groups and its item list, so both must be present; an empty list gives false.
     */
    public boolean hasGroups() {
        return !groups.getItems().isEmpty();
    }

    /**
     * Follows the same rule as hasGroups for the users section.
     */
    public boolean hasUsers() {
        return !users.getItems().isEmpty();
    }
}
