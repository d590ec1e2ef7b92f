package ru.landaria.player.Fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;

@RunWith(RobolectricTestRunner.class)
public class QueueFragmentTest {

    @Test
    public void queueShowsReordersRemovesJumpsAndSavesAsPlaylist() {
        ArrayList<Audio> tracks = new ArrayList<>();
        for (String name : new String[]{"A", "B", "C", "D"})
            tracks.add(new Audio("Artist " + name, "Title " + name, "/music/" + name + ".mp3", "Album"));
        PlayingService.setPlaylist(tracks, 1);
        PlayingService.state = new PhoneStateData(ItemList.AllTracks, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.playBackPanel.expand();
        QueueFragment queue = activity.queueFragment;
        queue.getView().findViewById(R.id.viewQueueHeader).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, queue.listView.getAdapter().getCount());

        QueueFragment.QueueDragSortListener dragListener = new QueueFragment.QueueDragSortListener(queue);
        dragListener.drop(1, 3);      // the playing "B" goes last
        assertEquals("Title B", ((Audio) PlayingService.playlist.get(3)).getTitle());
        assertEquals(3, PlayingService.currentIndex);
        dragListener.remove(0);       // "A" goes, the playing track moves up
        assertEquals(3, PlayingService.playlist.size());
        assertEquals(2, PlayingService.currentIndex);

        queue.listView.performItemClick(null, 0, 0);
        assertEquals(0, PlayingService.currentIndex);

        queue.playlistDialogCallback.onSelected("Road trip");
        assertEquals(ItemList.Playlist, PlayingService.state.list);
        assertEquals("Road trip", PlayingService.state.title);
        assertEquals(3, PlaylistDatabase.getInstance().getPlaylistTracks("Road trip").size());
    }
}
