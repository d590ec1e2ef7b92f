/*
 * Immutable named value; its order doubles as the Google Analytics custom dimension index.
 */
package ru.landaria.player.Helpers.analytics.params;

public class Param {
    public final String name;
    public final int order;
    public final String value;

    public Param(int order, String name, String value) {
        this.order = order;
        this.name = name;
        this.value = value;
    }
}
