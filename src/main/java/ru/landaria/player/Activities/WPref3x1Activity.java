package ru.landaria.player.Activities;

/**
 * Вид с диалога для виджета 3x1
 */
public class WPref3x1Activity extends BaseWidgetPrefActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getWidgetName() {
        // Widget name this preference screen reports for the 3x1 widget.
        return "Widget3x1";
    }
}
