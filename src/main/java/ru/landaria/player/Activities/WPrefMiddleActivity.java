/*
 * Returns MiddleWidget's simple class name as the widget name BaseWidgetPrefActivity asks for.
 */
package ru.landaria.player.Activities;

import ru.landaria.player.Widgets.MiddleWidget;

public class WPrefMiddleActivity extends BaseWidgetPrefActivity {
    @Override
    public String getWidgetName() {
        return MiddleWidget.class.getSimpleName();
    }
}
