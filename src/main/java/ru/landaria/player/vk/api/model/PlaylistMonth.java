/*
 * A month-and-year group that adds nothing to ItemsMonth except its own serialVersionUID.
 */
package ru.landaria.player.vk.api.model;

import java.io.Serializable;

public class PlaylistMonth extends ItemsMonth implements Serializable {
    private static final long serialVersionUID = 1L;
}
