/*
 * Theme purchase dialog event recording the theme, its price type, the dialog source and an
 * optional direct source.
 */
package ru.landaria.player.Helpers.analytics.events;

import java.util.Map;

import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.utils.StringUtils;

public class ThemePurchaseEvent extends DialogEvent {
    private final String directSource;
    private final ThemeData.PriceType priceType;
    private final String themeName;

    public ThemePurchaseEvent(String eventName, String themeName, ThemeData.PriceType priceType, String dialogShowSource, String directSource) {
        super(eventName, dialogShowSource);
        this.themeName = themeName;
        this.priceType = priceType;
        this.directSource = directSource;
    }

    @Override
    public void fillParams(Map map) {
        super.fillParams(map);
        // The theme name passes through StringUtils.lastSegment before it is stored.
        map.put("themeName", StringUtils.lastSegment(this.themeName));
        // A missing price type is reported as "undefined" instead of as a null value.
        map.put("priceType", this.priceType == null ? "undefined" : this.priceType.toString());
        // directSource is optional and is left out of the map entirely when null.
        if (this.directSource != null) {
            map.put("directSource", this.directSource);
        }
    }
}
