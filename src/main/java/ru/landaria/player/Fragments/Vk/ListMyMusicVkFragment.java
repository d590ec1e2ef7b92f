/*
 * Handles drag reordering in the user's own track list. After the base class applies the move, it
 * reads the ids of the moved track and of its new neighbours, then sends them to a background
 * TrackNeighborsTask. The two menu getters supply the action bar menu and the action mode menu.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Intent;
import android.os.AsyncTask;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.R;

public class ListMyMusicVkFragment extends AbstractVkListFragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemMove(int from, int to) {
        long previousId = -1;
        // The base move runs first, so getItemAt(to) already returns the moved track and its new
        // neighbours.
        super.onItemMove(from, to);
        long movedId = ((Audio) this.statusView.getItemAt(to)).getId();
        long nextId;
        // Three cases decide the neighbours, with -1 marking a missing one. In a list of 5 with
        // to=4, nextId is -1 and previousId is item 3. With to=0, previousId keeps its initial -1.
        if (to == this.statusView.getCount() - 1) {
            nextId = -1;
            previousId = ((Audio) this.statusView.getItemAt(to - 1)).getId();
        } else if (to == 0) {
            nextId = ((Audio) this.statusView.getItemAt(to + 1)).getId();
        } else {
            nextId = ((Audio) this.statusView.getItemAt(to + 1)).getId();
            previousId = ((Audio) this.statusView.getItemAt(to - 1)).getId();
        }
        // Neighbour ids (-1 when missing) and the id of the moved track
        TrackNeighborsTask trackNeighborsTask = new TrackNeighborsTask(getActivity());
        Long[] ids = new Long[3];
        ids[0] = Long.valueOf(nextId);
        ids[1] = Long.valueOf(previousId);
        ids[2] = Long.valueOf(movedId);
        // The array order is next, previous, moved.
        trackNeighborsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids);
    }

    @Override
    protected int getBarMenu() {
        return R.menu.action_vk_my;
    }

    @Override
    protected int getActionModeMenu() {
        return R.menu.action_mode_vk_my;
    }
}
