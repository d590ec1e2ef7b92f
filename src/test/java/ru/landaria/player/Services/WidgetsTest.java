package ru.landaria.player.Services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Widgets.MiddleBiggerWidget;
import ru.landaria.player.Widgets.MiddleWidget;
import ru.landaria.player.Widgets.SmallBiggerWidget;
import ru.landaria.player.Widgets.SmallPrwWidget;
import ru.landaria.player.Widgets.SmallWidget;
import ru.landaria.player.Widgets.Widget3x1;
import ru.landaria.player.Widgets.Widget3x3;
import ru.landaria.player.Widgets.Widget4x1_1;
import ru.landaria.player.Widgets.Widget4x1_2;
import ru.landaria.player.Widgets.Widget4x2;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static final Class[] PROVIDERS = {Widget3x1.class, Widget3x3.class, Widget4x1_1.class,
            Widget4x1_2.class, Widget4x2.class, SmallWidget.class, SmallPrwWidget.class,
            SmallBiggerWidget.class, MiddleWidget.class, MiddleBiggerWidget.class};
    private static final int[] LAYOUTS = {R.layout.widget_3x1, R.layout.widget_3x3,
            R.layout.widget_4x1_1, R.layout.widget_4x1_2, R.layout.widget_4x2, R.layout.widget_small,
            R.layout.widget_small_prw, R.layout.widget_small_bigger, R.layout.widget_middle,
            R.layout.widget_middle_bigger};

    private Application app;
    private final int[] ids = new int[PROVIDERS.length];
    private PlayingService service;

    /**
     * Places one of each widget; each asks PlayingService to draw it, as the system's
     * APPWIDGET_UPDATE does, and the service is run with that request.
     */
    @Before
    public void placeWidgets() {
        app = RuntimeEnvironment.getApplication();
        PlayingService.playlist = new ArrayList(Arrays.asList(new Audio("Artist", "Song", "/music/song.mp3", "Album")));
        PlayingService.currentIndex = 0;
        PlayingService.isPlaying = false;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        Intent update = null;
        for (int i = 0; i < PROVIDERS.length; i++) {
            ids[i] = widgets.createWidget(PROVIDERS[i], LAYOUTS[i]);
            update = shadowOf(app).getNextStartedService();
            assertEquals("ru.landaria.player.action.update_widget", update.getAction());
        }
        service = Robolectric.buildService(PlayingService.class, update).create().startCommand(0, 1).get();
        shadowOf(app).clearStartedServices();
    }

    private View viewOf(int i) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ids[i]);
    }

    @Test
    public void placedWidgetsShowThePlayingTrackAndPlayState() {
        for (int i = 0; i < PROVIDERS.length; i++) {
            View view = viewOf(i);
            assertEquals(PROVIDERS[i].getSimpleName(), "Song", ((TextView) view.findViewById(R.id.widgetTitle)).getText().toString());
            assertEquals(PROVIDERS[i].getSimpleName(), R.drawable.dr_widget_play,
                    shadowOf(((ImageView) view.findViewById(R.id.widgetPlay)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void buttonsSendTheirActionsToTheServiceAndTheCoverOpensMain() {
        for (int i = 0; i < PROVIDERS.length; i++) {
            View view = viewOf(i);
            view.findViewById(R.id.widgetNext).performClick();
            Intent next = shadowOf(app).getNextStartedService();
            assertEquals("ru.landaria.player.action.next", next.getAction());
            assertEquals(PlayingService.class.getName(), next.getComponent().getClassName());
            view.findViewById(R.id.widgetAlbum).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aTrackChangeRedrawsEveryWidget() {
        Audio other = new Audio("Other artist", "Other", "/music/other.mp3", "Album");
        PlayingService.playlist.add(other);
        new WidgetUpdater(service, App.getPreferences()).notifyTrackStarted(other, 1, 2, true, false, false);
        for (int i = 0; i < PROVIDERS.length; i++)
            assertEquals("Other", ((TextView) viewOf(i).findViewById(R.id.widgetTitle)).getText().toString());
        // The counter line of the 4x1 widget reads position and queue size the right way round.
        assertEquals("2 " + app.getString(R.string.of) + " 2", ((TextView) viewOf(2).findViewById(R.id.textCount)).getText().toString());
    }
}
