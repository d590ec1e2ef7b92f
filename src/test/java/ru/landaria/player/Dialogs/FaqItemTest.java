package ru.landaria.player.Dialogs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaqItemTest {
    @Test
    public void billingOnlyKeepsTheFirstFourEntriesWithTheAppsTexts() {
        Context context = RuntimeEnvironment.getApplication();
        List all = FaqItem.buildItems(false);
        List billing = FaqItem.buildItems(true);

        assertEquals(11, all.size());
        assertEquals(4, billing.size());
        for (int i = 0; i < billing.size(); i++) {
            FaqItem item = (FaqItem) billing.get(i);
            assertEquals(((FaqItem) all.get(i)).contentRes, item.contentRes);
            assertEquals(false, context.getString(item.titleRes).isEmpty());
        }
    }
}
