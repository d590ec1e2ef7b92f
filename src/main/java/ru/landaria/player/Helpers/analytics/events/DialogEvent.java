/*
 * Base for events tied to a dialog, adding the dialogShowSource attribute, which subclasses such
 * as LicenseEvent also test in their own rules.
 */
package ru.landaria.player.Helpers.analytics.events;

import java.util.Map;

public class DialogEvent extends NamedEvent {
    protected final String dialogShowSource;

    public DialogEvent(String eventName, String dialogShowSource) {
        super(eventName);
        this.dialogShowSource = dialogShowSource;
    }

    @Override
    public void fillParams(Map map) {
        super.fillParams(map);
        map.put("dialogShowSource", this.dialogShowSource);
    }
}
