package ru.landaria.player.Fragments;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Dialogs.InputCallback;
import ru.landaria.player.Fragments.local.PlaylistFragment;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.Services.PlayingService;

class QueueFragment$9 implements InputCallback {
    final QueueFragment fragment;

    QueueFragment$9(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean nameExists(String name) {
        return PlaylistDatabase.getInstance().playlistExists(name);
    }

    /**
     * Ignored while a PlaylistFragment task runs or when the queue is not from the phone section.
     * The tracks are copied into the new playlist and "Current" is cleared before the state
     * switches. The new Playlist state is saved before it becomes PlayingService.state, all
     * between beforeStateChange and afterStateChange.
     */
    @Override
    public void onSelected(String newName) {
        if (!PlaylistFragment.isTaskRunning()) {
            if (PlayingService.state.list.section == ListSection.PHONE) {
                PlaylistDatabase database = PlaylistDatabase.getInstance();

                database.addPlaylist(newName);

                database.replaceTracks(PlayingService.playlist, newName, false);
                database.clearPlaylist("Current");

                PhoneStateData stateData = new PhoneStateData(ItemList.Playlist, newName);
                PlayingService.queueModified = false;
                MainActivity activity = fragment.getMainActivity();

                activity.beforeStateChange();

                stateData.save(false);

                PlayingService.state = stateData;

                activity.afterStateChange();
                fragment.updateSaveButton();
            }
        }
    }
}
