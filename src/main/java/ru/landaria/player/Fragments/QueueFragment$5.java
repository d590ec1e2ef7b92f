package ru.landaria.player.Fragments;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.MainActivity;
import ru.landaria.player.Services.PlayingService;

class QueueFragment$5 implements com.mobeta.android.dslv.DragSortListView.DragSortListener {
    final QueueFragment fragment;

    QueueFragment$5(QueueFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The new position is computed before the removal changes the list, so these two lines must
     * stay in this order. onQueueChanged also learns whether the playing row was removed.
     */
    @Override
    public void remove(int fromPosition) {
        fragment.getMainActivity().prepareQueueChange();

        int position = AbsTracksFragment.computePlayingIndexAfterRemoval(fromPosition, PlayingService.playlist);

        PlayingService.playlist.remove(fromPosition);
        fragment.getMainActivity().onQueueChanged(position, fromPosition == PlayingService.currentIndex);
    }

    /**
     * Moves during the drag need no work; the list changes only on drop.
     */
    @Override
    public void drag(int from, int to) {
    }

    /**
     * On drop, moves the track and reports its new position. Nothing happens once the fragment has
     * no activity.
     */
    @Override
    public void drop(int from, int to) {
        MainActivity activity = fragment.getMainActivity();

        if (activity != null) {
            activity.prepareQueueChange();
            Audio audio = (Audio) PlayingService.playlist.remove(from);

            PlayingService.playlist.add(to, audio);

            AppLog.logInfo("drop: from = " + from + " to = " + to + " audio = " + audio);
            activity.onQueueChanged(AbsTracksFragment.computeMovedPlayingIndex(from, to), false);
        }
    }
}
