/*
 * Returns SmallPrwWidget's simple class name as the widget name BaseWidgetPrefActivity asks for.
 */
package ru.landaria.player.Activities;

import ru.landaria.player.Widgets.SmallPrwWidget;

public class WPrefSmallPrwActivity extends BaseWidgetPrefActivity {

    @Override
    public String getWidgetName() {
        return SmallPrwWidget.class.getSimpleName();
    }

}
