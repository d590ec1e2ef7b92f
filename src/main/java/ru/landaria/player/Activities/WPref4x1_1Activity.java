package ru.landaria.player.Activities;

/**
 * Вид с диалога для виджета 4x1(1)
 */
public class WPref4x1_1Activity extends BaseWidgetPrefActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getWidgetName() {
        // Widget name this preference screen reports for the 4x1(1) widget.
        return "Widget4x1_1";
    }
}
