package ru.landaria.player.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;

@RunWith(RobolectricTestRunner.class)
public class WidgetPrefActivityTest {
    private static final Class[] SCREENS = {WPref3x1Activity.class, WPref3x3Activity.class,
            WPref4x1_1Activity.class, WPref4x1_2Activity.class, WPref4x2Activity.class,
            WPrefSmallActivity.class, WPrefSmallPrwActivity.class, WPrefSmallBiggerActivity.class,
            WPrefMiddleActivity.class, WPrefMiddleBiggerActivity.class};

    /**
     * A colour picked on a preset goes into an Unsaved copy that is previewed with the playing
     * track; Apply stores it under the widget's name and tells PlayingService to redraw that
     * widget.
     */
    @Test
    public void editedPresetIsPreviewedAndAppliedToItsWidget() {
        PlayingService.playlist = new ArrayList(Arrays.asList(new Audio("Artist", "Song", "/music/song.mp3", "Album")));
        PlayingService.currentIndex = 0;
        for (Class screen : SCREENS) {
            BaseWidgetPrefActivity activity = (BaseWidgetPrefActivity) Robolectric.buildActivity(screen).setup().get();
            activity.onResult(0xFF00FF00, null, 0);

            WidgetPrefData edited = (WidgetPrefData) activity.prefDataList.get(activity.prefDataList.size() - 1);
            assertEquals("Unsaved", edited.name);
            assertEquals(0xFF00FF00, edited.background);
            assertEquals("Song", activity.previewHolder.titleText.getText().toString());

            activity.findViewById(R.id.buttonApply).performClick();
            Intent change = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("ru.landaria.player.action.widget_pref_change", change.getAction());
            assertEquals(activity.getWidgetName(), change.getStringExtra("wname"));
            assertEquals(0xFF00FF00, App.getPreferences().getInt("background" + activity.getWidgetName(), 0));
        }
    }
}
