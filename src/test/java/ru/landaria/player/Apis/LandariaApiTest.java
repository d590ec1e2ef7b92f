package ru.landaria.player.Apis;

import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import landariaserver.LandariaServer;
import ru.landaria.player.App;
import ru.landaria.player.Datas.LandariaDialogData;
import ru.landaria.player.Dialogs.BuyDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LandariaApiTest {
    private LandariaServer server;

    @Before
    public void setUp() throws Exception {
        server = new LandariaServer(new File("stubs/landariaserver/data"));
        App.getPreferences().edit().putString("api_server", server.getBaseUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void activationCodeIsRefused() throws Exception {
        assertFalse(BuyDialog.isValidActivationCode("AB12-CD34"));
        assertTrue(BuyDialog.isValidActivationCode("AB12-cd34-EF56-gh78"));
        assertFalse(LandariaApi.checkLicense("AB12-cd34-EF56-gh78", "device", null));
        assertFalse(LandariaApi.checkLicenseTheme("AB12-cd34-EF56-gh78", "device", "Flat", "vk"));
    }

    @Test
    public void promoDialogsAreServedAndShowsReported() throws Exception {
        ArrayList list = LandariaDialogData.parseList(LandariaApi.fetchDialogs(false));
        LandariaDialogData dialog = (LandariaDialogData) list.get(0);
        assertEquals("New skins", dialog.findContent("en").title);
        LandariaApi.reportShow(dialog.dialogId, "en");
        assertEquals("show 1 en", server.getReports().get(0));

        // "and": shown while none of the excluded apps is installed, also after a parcel
        LandariaDialogData noApps = (LandariaDialogData) LandariaDialogData.parseList("{\"lang\": [\"en\"], \"items\": [{\"id\": 2,"
                + " \"depends\": {\"no_apps\": [\"com.example.absent\"], \"no_apps_condition\": \"and\"}}]}").get(0);
        assertTrue(noApps.shouldShow(App.getInstance(), 0, false));
        Parcel parcel = Parcel.obtain();
        noApps.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("and", ((LandariaDialogData) LandariaDialogData.CREATOR.createFromParcel(parcel)).noAppsCondition);
    }
}
