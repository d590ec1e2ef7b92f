/*
 * A VK track search screen that opens in search mode. A query runs only on submit or on a voice
 * result, never while typing. searchFor stores the query in the shared VkStateData and starts a
 * refresh. Any running load is unsubscribed first, so the refresh goes through the parent's track
 * loading with the new query.
 */
package ru.landaria.player.Fragments.Vk;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.R;

public class SearchVkFragment extends AbsTracksVkFragment {

    public static SearchVkFragment newInstance(ArrayList devices, VkStateData state) {
        return newInstance(state);
    }

    public static SearchVkFragment newInstance(VkStateData state) {
        final SearchVkFragment df = new SearchVkFragment();

        Bundle b = new Bundle();
        b.putParcelable("extra.state", state);
        df.setArguments(b);
        return df;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		List<String> results;
		// Request 174 with RESULT_OK (-1) is the voice search reply. Its first phrase fills the
		// search box and runs the search. An OK reply with no phrases clears the box, and any
		// other result goes to the parent.
		if (resultCode != -1 || requestCode != 174
                || (results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)) == null
                || results.size() <= 0) {
            if (resultCode == -1 && requestCode == 174) {
                searchEdit.setText(null);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
            return;
        }
        searchEdit.setText(results.get(0));
        searchFor(results.get(0));
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Opens straight into search mode.
		enterSearchMode();
	}

	@Override
	protected boolean closeSearchIfActive() {
		// Returning false keeps the search from being closed.
		return false;
	}

    @Override
    protected void onSearchQuery(String query) {}

    @Override
	protected void startVoiceSearch() {
		// Here this only clears the search text.
		setSearchText(null);
	}

	@Override
	protected void onSearchSubmitted() {
		super.onSearchSubmitted();
		searchFor(getSearchText());
	}

	@Override
	protected void refreshTracks() {
		// With no stored query there is nothing to load, so the search is closed and the view
		// shown instead.
		if (TextUtils.isEmpty(((VkStateData) stateData).search)) {
			closeSearchIfActiveAndShow();
		} else
			super.refreshTracks();
	}

	@Override
	public void onRefreshStarted(View view) {
		// Drops the previous load's subscription before a new one starts.
		if (subscription != null)
			subscription.unsubscribe();
		super.onRefreshStarted(view);
	}

	@Override
	protected int getMenuResId() {
		return R.menu.action_mode_vk;
	}

	private void searchFor(String query) {
		((VkStateData) stateData).search = query;
		onRefreshStarted(null);
	}

}
