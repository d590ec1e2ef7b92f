/*
 * Pairs a FAQ title string resource with its content resource and builds the list that FaqAdapter
 * shows.
 */
package ru.landaria.player.Dialogs;

import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.R;

class FaqItem {
    public final int titleRes;
    public final int contentRes;

    /**
     * Private, so the only items that exist are the ones buildItems() creates.
     */
    private FaqItem(int titleRes, int contentRes) {
        this.titleRes = titleRes;
        this.contentRes = contentRes;
    }

    /**
     * Returns the entries in a fixed order, which is the display order. billingOnly true keeps
     * only the first four; false appends seven more, eleven in all. A new list is built on each
     * call.
     */
    public static List buildItems(boolean billingOnly) {
        List items = new ArrayList();
        items.add(new FaqItem(R.string.faq_bind_code_title, R.string.faq_bind_code_content));
        items.add(new FaqItem(R.string.faq_alternative_purchase_title, R.string.faq_alternative_purchase_content));
        items.add(new FaqItem(R.string.faq_forget_code_title, R.string.faq_forget_code_content));
        items.add(new FaqItem(R.string.faq_gp_license_title, R.string.faq_gp_license_content));

        if (!billingOnly) {
            items.add(new FaqItem(R.string.faq_code_not_work_title, R.string.faq_code_not_work_content));
            items.add(new FaqItem(R.string.faq_plugins_title, R.string.faq_plugins_content));
            items.add(new FaqItem(R.string.faq_permissions_title, R.string.faq_permissions_content));
            items.add(new FaqItem(R.string.faq_cant_find_unlocker_title, R.string.faq_cant_find_unlocker_content));
            items.add(new FaqItem(R.string.faq_music_skips_title, R.string.faq_music_skips_content));
            items.add(new FaqItem(R.string.faq_battery_title, R.string.faq_battery_content));
            items.add(new FaqItem(R.string.faq_viper_title, R.string.faq_viper_content));
        }

        return items;
    }
}
