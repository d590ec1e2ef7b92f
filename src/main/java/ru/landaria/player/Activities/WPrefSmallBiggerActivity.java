/*
 * Returns SmallBiggerWidget's simple class name as the widget name that BaseWidgetPrefActivity
 * asks for.
 */
package ru.landaria.player.Activities;

import ru.landaria.player.Widgets.SmallBiggerWidget;

public class WPrefSmallBiggerActivity extends BaseWidgetPrefActivity {

    @Override
    public String getWidgetName() {
        return SmallBiggerWidget.class.getSimpleName();
    }

}
