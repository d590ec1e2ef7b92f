package ru.landaria.player.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;

@RunWith(RobolectricTestRunner.class)
public class PlaybackFragmentTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void controlsSendTheirActionsAndPagingChangesTheTrack() {
        ArrayList<Audio> tracks = new ArrayList<>();
        tracks.add(new Audio("Artist A", "Title A", "/music/a.mp3", "Album A"));
        tracks.add(new Audio("Artist B", "Title B", "/music/b.mp3", "Album B"));
        PlayingService.setPlaylist(tracks, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PlaybackFragment fragment = activity.playbackFragment;
        View root = fragment.getView();

        assertEquals("Title A", text(root, R.id.textTitle));
        assertEquals("Artist A", text(root, R.id.textArtist));
        assertEquals("1 " + activity.getString(R.string.of) + " 2", text(root, R.id.textCount));

        shadowOf(activity).clearStartedServices(); // the plain start of the service
        root.findViewById(R.id.imagePlay).performClick();
        assertEquals("ru.landaria.player.action.play", shadowOf(activity).getNextStartedService().getAction());
        long now = SystemClock.uptimeMillis();
        root.findViewById(R.id.imageNext).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("ru.landaria.player.action.next", shadowOf(activity).getNextStartedService().getAction());
        root.findViewById(R.id.imageShuffle).performClick();
        assertEquals("ru.landaria.player.action.shuffle", shadowOf(activity).getNextStartedService().getAction());
        root.findViewById(R.id.imageLoop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LoopDialog"));

        // The user pages the cover pager to the second track: once the page settles it plays.
        fragment.viewPager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, PlayingService.currentIndex);
        assertEquals("Title B", text(root, R.id.textTitle));
    }
}
