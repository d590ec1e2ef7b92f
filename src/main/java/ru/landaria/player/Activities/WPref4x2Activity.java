package ru.landaria.player.Activities;

/**
 * Вид с диалога для виджета 4x2
 */
public class WPref4x2Activity extends BaseWidgetPrefActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getWidgetName() {
        // Widget name this preference screen reports for the 4x2 widget.
        return "Widget4x2";
    }
}
