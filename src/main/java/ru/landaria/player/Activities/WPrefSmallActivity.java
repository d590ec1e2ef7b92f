/*
 * Returns SmallWidget's simple class name as the widget name BaseWidgetPrefActivity asks for.
 */
package ru.landaria.player.Activities;

import ru.landaria.player.Widgets.SmallWidget;

public class WPrefSmallActivity extends BaseWidgetPrefActivity {

    @Override
    public String getWidgetName() {
        return SmallWidget.class.getSimpleName();
    }
}
