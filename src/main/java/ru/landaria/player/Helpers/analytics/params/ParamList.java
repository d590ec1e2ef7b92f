/*
 * Ordered list of params that subclasses fill in their constructors; lists can be merged and
 * passed to trackers.
 */
package ru.landaria.player.Helpers.analytics.params;

import java.util.ArrayList;
import java.util.List;

public abstract class ParamList {
    private List<Param> params = new ArrayList<>();

    protected void addParam(int order, String name, String value) {
        // Null values are stored as the text "null", so trackers never receive a null value.
        if (value == null) {
            value = "null";
        }
        this.params.add(new Param(order, name, value));
    }

    /**
     * Appends the other list's params after this list's own and returns this for chaining; the
     * other list is left unchanged.
     */
    public ParamList merge(ParamList other) {
        this.params.addAll(other.getParams());
        return this;
    }

    public List<Param> getParams() {
        return this.params;
    }
}
