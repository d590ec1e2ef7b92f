/*
 * Base for list screens that load VK data in the background and show it with search filtering.
 * reload() subscribes to the subclass's updateSearchIcons() observable, bound until the view is
 * destroyed, and hands the result to setItems(). setItems() either fills the adapter and reapplies
 * the current search, or puts a message on the ErrorView. Loaded items survive recreation through
 * onSaveInstanceState() and are read back in onActivityCreated(), which reloads only when neither
 * items nor a saved error are found. Subclasses supply the loader, the adapter and the filter.
 */
package ru.landaria.player.Fragments.Vk;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.trello.rxlifecycle.android.FragmentEvent;

import java.util.ArrayList;

import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.R;
import ru.landaria.player.Views.ErrorView;
import ru.landaria.player.adapters.ListDataAdapter;
import ru.landaria.player.utils.ErrorMessages;
import ru.landaria.player.utils.TrackFiles;

import rx.Observable;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbsVkFragment extends AbsListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Full, unfiltered result of the last load. Search results go only to the adapter, so every
     * filter pass starts from this list. It is null after an error.
     */
    protected ArrayList items;

    /**
     * Opens the row's dots menu as if its dots icon were tapped, and returns true so the long
     * press is consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ((ListDataAdapter) listSource).onDotsClick(position, view.findViewById(R.id.imageDots));
        return true;
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onProgress(int percent) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void setEnabled(boolean isRefreshing) {
    }

    /**
     * Subclasses return false to keep items and error text out of the saved state.
     */
    protected boolean shouldSaveItems() {
        return true;
    }

    /**
     * When local is true the refresh indicator is shown first. If a network load fails, it retries
     * once as reload(false, true, false), asking the loader to reauthenticate. That retry has
     * fromNetwork false, so a second failure goes to showError. Example: the first load
     * reload(true, false, true) fails, the retry with needReauth true fails too, and the error
     * message is shown.
     */
    protected void reload(final boolean fromNetwork, final boolean needReauth, boolean local) {
        if (local) {
            refreshActivity(true);
        }
        // The subscription is dropped at DESTROY_VIEW, so results that arrive after the view is
        // gone are not delivered.
        updateSearchIcons(needReauth)
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        onSuccess((ArrayList) o);
                    }

                    private void onSuccess(ArrayList items) {
                        refreshActivity(false);
                        subscription = null;
                        setItems(items);
                    }
                }, new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        onFailure((Throwable) o);
                    }

                    private void onFailure(Throwable e) {
                        if (fromNetwork)
                            reload(false, true, false);
                        else
                            showError(e);
                    }
                });
    }

    protected abstract Observable updateSearchIcons(boolean refresh);

    /**
     * Null is treated as an unknown error and an empty list as nothing found, and both leave the
     * empty view showing. A non-empty list fills the adapter and then reruns the current search
     * text, so a filter typed before the load still applies.
     */
    public void setItems(ArrayList items) {
        this.items = items;
        if (items == null) {
            emptyLayout.setTitle(getString(R.string.error));
            emptyLayout.setSubtitle(getString(R.string.error_unknown));
            refreshSearchIcons();
        } else if (items.size() == 0) {
            refreshSearchIcons();
            emptyLayout.setTitle(getString(R.string.nothing_found));
            emptyLayout.setSubtitle(getString(R.string.pull_nothing_found));
        } else {
            updateAdapter(true, this.items);
            onSearchQuery(getSearchText());
        }
    }

    /**
     * Clears items, so a later save stores no list and the error text is what onActivityCreated
     * restores.
     */
    public void showError(Throwable e) {
        items = null;
        refreshActivity(false);
        subscription = null;
        emptyLayout.setTitle(getString(R.string.error));
        emptyLayout.setSubtitle(ErrorMessages.getErrorMessage(e));
        refreshSearchIcons();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (shouldSaveItems()) {
            // items go into the arguments when present, the error state into the saved state
            Bundle target = bundle;
            if (getArguments() != null) target = getArguments();
            target.putParcelableArrayList("playlists", items);
            saveErrorState(bundle);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        reload(false, false, true);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // A surviving adapter means only the view was rebuilt. The adapter is reattached, and
        // search mode is restored when the search text is not blank.
        if (listSource != null) {
            listView.setAdapter(listSource);
            if (!TrackFiles.isBlank(getSearchText())) enterSearchMode();
        } else {
            // Items are looked up in the same place the save step chose. When getArguments() is
            // non-null, the bundle is never checked for them.
            ArrayList savedItems = null;
            if (getArguments() != null) {
                savedItems = getArguments().getParcelableArrayList("playlists");
            } else if (bundle != null) {
                savedItems = bundle.getParcelableArrayList("playlists");
            }

            // Saved items win over a saved error. Only when neither is present does a fresh
            // network load start.
            if (savedItems != null) {
                setItems(savedItems);
            } else if (bundle != null && bundle.containsKey("error_title")) {
                emptyLayout.setSubtitle(bundle.getString("error_subtitle"));
                emptyLayout.setTitle(bundle.getString("error_title"));
            } else {
                reload(true, false, true);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_with_controlls;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only top-level instances attach pull-to-refresh here. Nested ones attach it in
        // refreshSearchIcons() when isFragmentVisibleInHost() holds.
        if (getParentFragment() == null)
            getMainActivity().attachPullToRefresh(this, pullToRefresh);
    }

    protected void updateAdapter(boolean enabled, ArrayList items) {
        // Creates the adapter on the first call. Later calls reuse it, clear its hidden state, and
        // reattach it if the list has lost its adapter.
        if (listSource == null) {
            listSource = createAdapter(items);
            listView.setAdapter(listSource);
        } else {
            ((ListDataAdapter) listSource).hideItems = false;
            ((ListDataAdapter) listSource).setItems(items);
            if (listView.getAdapter() == null) {
                listView.setAdapter(listSource);
            }
            releaseSource(listSource);
        }
    }

    @Override
    protected void onSearchQuery(String s) {
        if (listSource == null) return;
        // The query is lowercased and trimmed, and null becomes an empty string, which every name
        // contains, so clearing the search shows all items. Example: " Rock " filters on "rock".
        // An empty result shows the nothing-found message.
        String filter = s == null ? "" : s.toLowerCase().trim();
        ArrayList newItems = filter(filter);
        ((ListDataAdapter) listSource).setItems(newItems);
        if (newItems.size() > 0) emptyLayout.hide();
        else {
            emptyLayout.setTitle(getString(R.string.nothing_found));
            emptyLayout.setSubtitle(getString(R.string.try_to_change_searchq));
            emptyLayout.showGenericError();
        }
    }

    protected abstract ArrayList filter(String filter);

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyLayout = new ErrorView(getActivity(), listView);
        emptyLayout.setTitle(getString(R.string.nothing_found));
        emptyLayout.setSubtitle(getString(R.string.pull_to_r_check_internet));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        pullToRefresh = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh);
    }

    protected abstract ListDataAdapter createAdapter(ArrayList items);

    public ContextMenuHelper updateSearchBarLayout() {
        return null;
    }

    /**
     * Hides the adapter's rows so the empty view shows, then reattaches pull-to-refresh so the
     * user can pull to retry.
     */
    protected void refreshSearchIcons() {
        if (listSource != null) ((ListDataAdapter) listSource).setHideItems(true);
        emptyLayout.showGenericError();
        if (pullToRefresh != null && isFragmentVisibleInHost())
            getMainActivity().attachPullToRefresh(this, pullToRefresh);
    }
}
