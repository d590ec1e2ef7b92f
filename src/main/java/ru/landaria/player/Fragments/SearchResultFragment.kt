/*
 * Abstract list fragment that shows grouped search results driven by the main activity's search
 * panel, and plays or opens whichever row is tapped. The filter text lives in the shared state
 * object. onCreate restores that state from the arguments. initView seeds the filter from the
 * panel and hooks the panel's text and editor-action listeners. updateSearchText copies the panel
 * text back into the state before delegating to the base class or showing an empty list. Results
 * flow through showState into showSearchResults and setItems, which creates the SearchAdapter once
 * and afterwards only swaps its data, and onDestroyView detaches the editor listener and closes
 * the panel.
 */
package ru.landaria.player.Fragments

import android.graphics.ColorFilter
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.TextView
import java.util.Collections
import ru.landaria.player.Adapters.SearchAdapter
import ru.landaria.player.Datas.AbsAudiosSearchCategory
import ru.landaria.player.Datas.CategoryWithChildren
import ru.landaria.player.Datas.SearchCategory
import ru.landaria.player.Datas.main.AbsAudio
import ru.landaria.player.Datas.main.AudioPlaylist
import ru.landaria.player.Datas.states.AbsState
import ru.landaria.player.Helpers.BundleKeys
import ru.landaria.player.Helpers.AppLog
import ru.landaria.player.Helpers.actioncontroller.ActionController
import ru.landaria.player.R
import ru.landaria.player.Services.PlayingService
import ru.landaria.player.utils.ResourceUtils
import ru.landaria.player.utils.ToastUtils

abstract class SearchResultFragment : AbsListFragment(), TextView.OnEditorActionListener {
    companion object

    var searchWasPerformed: Boolean = false

    val isSearchable: Boolean
        get() = true

    override fun getSearchFragment(): SearchResultFragment? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments!!
        // The fragment must be created with arguments holding an AbsState under EXTRA_STATE;
        // without them the !! or the cast throws.
        val state = args.getParcelable<Parcelable>(BundleKeys.EXTRA_STATE) as AbsState<*>
        this.state = state
        // A null previous-fragment name becomes an empty string, which createResultFragment and
        // hasSearchResults both treat as no previous fragment.
        if (state.getPreviousFragmentInSearch() == null) {
            state.setPreviousFragmentInSearch("")
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        // The flag is only restored from a saved bundle; on a first creation it starts false.
        searchWasPerformed = savedInstanceState != null && savedInstanceState.getBoolean("searchWasPerformed", false)
        AppLog.logDebug("search state = " + state)
        val filter = state.getFilter()
        // The panel's text is adopted only when the state has no filter, so a filter restored from
        // the arguments takes precedence.
        if (filter == null || filter.isEmpty()) {
            val savedSearch = mainActivity?.searchPanel()?.searchText()
            if (savedSearch != null && savedSearch.isNotEmpty()) {
                state.setFilter(mainActivity!!.searchPanel()!!.searchText())
            }
        }
        mainActivity?.setSearchQuery(state.getFilter())
        mainActivity?.searchPanel()?.editText()?.setOnEditorActionListener(this)
        // Each text change reruns the search, since isSearchable always returns true.
        mainActivity?.searchPanel()?.setOnTextChangedListener {
            if (isSearchable) updateSearchText()
        }

        val filter2 = state.getFilter()
        // The keyboard is raised only for an empty or whitespace-only filter, so the user can
        // start typing at once.
        if (filter2 == null || filter2.isBlank())
            mainActivity?.searchPanel()?.showKeyboard()
    }

    override fun setSearchTitle() {
        setTitle(ResourceUtils.getString2(R.string.search), R.attr.menu_ic_search)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is cleared so the shared panel stops routing editor actions to this
        // fragment once its view is gone.
        mainActivity?.searchPanel()?.editText()?.setOnEditorActionListener(null)
        mainActivity?.closeSearch()
    }

    override fun updateSearchText(onFirstTime: Boolean) {
        state.setFilter(mainActivity?.searchPanel()?.searchText())
        val filter = state.getFilter()
        // A blank filter skips the base search and shows an empty result list with success set to
        // false.
        if (filter == null || filter.isBlank()) {
            val list = Collections.emptyList<SearchCategory<*, *>>()
            showState(list, false, onFirstTime)
        } else {
            super.updateSearchText(onFirstTime)
        }
    }

    fun removeExtraItem(list: MutableList<*>): Boolean {
        // Only the element at index 3 is removed, one per call. A list of 5 becomes 4 and true is
        // returned, while a list of 3 is left unchanged and false is returned.
        val needToCutList = list.size > 3
        if (needToCutList) {
            list.removeAt(3)
        }
        return needToCutList
    }

    override fun createResultFragment(): Fragment? {
        // When a previous fragment class name is recorded, that fragment is rebuilt by name. It
        // receives a state whose filter is the previous filter and whose previous markers are
        // cleared. Those changes are made to the result of copyState(), not to state itself.
        return if (!state.getPreviousFragmentInSearch().isNullOrEmpty()) {
            val s = state.copyState()
            s.setPreviousFragmentInSearch(null)
            s.setFilter(s.getPreviousFilter())
            s.setPreviousFilter(null)
            val data = Bundle()
            data.putParcelable(BundleKeys.EXTRA_STATE, s)
            data.putBoolean(BundleKeys.EXTRA_FROM_SEARCH, true)
            Fragment.instantiate(activity, state.getPreviousFragmentInSearch(), data)
        } else null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The current state is written back into the arguments so that onCreate reads the updated
        // filter when the fragment is recreated.
        arguments!!.putParcelable(BundleKeys.EXTRA_STATE, state)
        outState.putBoolean("searchWasPerformed", searchWasPerformed)
    }

    override fun hasSearchResults(): Boolean {
        // A recorded previous fragment also counts as having results.
        return super.hasSearchResults() || state.getPreviousFragmentInSearch().isNullOrEmpty().not()
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        (adapter as SearchAdapter?)?.notifyDataSetChanged()
    }

    override fun onPluginSelected(operation: Int, pluginId: String, small: Boolean) {
        onPluginSelected(operation, pluginId, small, null)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // findItem maps the flat adapter position to a category and, for item rows, the item and
        // its position within that category.
        val searchItem = SearchCategory.findItem((adapter!! as SearchAdapter).data(), position)
        AppLog.logDebug("on search click: item = " + searchItem)
        // A null item means a category header row, which opens the category's fragment only if it
        // allows it.
        if (searchItem.item() == null) {
            if (searchItem.category().canOpen()) {
                showFragment(searchItem.category().createFragment(), true)
            }
        } else if (searchItem.category() is CategoryWithChildren<*>) {
            showFragment((searchItem.category() as CategoryWithChildren<*>).createFragment(searchItem.position()), true)
        } else {
            val audio = searchItem.item() as AbsAudio
            val realPosition = searchItem.position()
            val playlist = (searchItem.category() as AbsAudiosSearchCategory<*>).audios() as AudioPlaylist

            val currentActivity = mainActivity
            // Unavailable online tracks only show a toast, and tapping the track already playing
            // just opens the playback screen.
            if (audio.isOnline() && !audio.isAvailable()) {
                ToastUtils.showShortRes(R.string.error_track_is_not_available)
            } else if (audio == PlayingService.getCurrentAudio()) {
                currentActivity!!.showPlaybackScreen()
            } else {
                var startPos = -1
                // If the search playlist shares the player's state, the player's queue is reused.
                // For example, realPosition 2 with the queue's item 2 equal to the audio gives
                // startPos 2. Otherwise indexOf is used, which yields -1 when the track is absent.
                if (playlist.state() == PlayingService.state) {
                    startPos = if (realPosition < PlayingService.playlist.size() && PlayingService.playlist.get(realPosition) == audio)
                        realPosition
                    else
                        PlayingService.playlist.indexOf(audio)
                }

                // A track found in the queue plays from its queue position; otherwise playback
                // restarts from the search playlist at the tapped position.
                if (startPos >= 0) {
                    PlayingService.setPlayWhenReady(true)
                    currentActivity?.playFromPosition(startPos)
                } else
                    currentActivity?.startPlaying(playlist, realPosition, false, true, true)

            }
        }
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        val imageDots = view.findViewById<View>(R.id.imageDots)
        // The popup is shown only for rows that contain the dots view, yet the long click is
        // always consumed.
        if (imageDots != null)
            (adapter as SearchAdapter?)?.showPopupMenu(position, imageDots)
        return true
    }

    override fun onItemRemoved(removedPosition: Int) {
        (adapter as SearchAdapter?)?.notifyDataSetChanged()
    }

    override fun refreshAdapter() {
        (adapter as SearchAdapter?)?.notifyDataSetChanged()
    }

    override fun showState(data: List<SearchCategory<*, *>>, success: Boolean, onFirstTime: Boolean) {
        super.showState(data, success, onFirstTime)
        showSearchResults(data)
    }

    fun showSearchResults(data: List<SearchCategory<*, *>>) {
        if (!data.isEmpty()) {
            for (searchResult in data) {
                // When an audio category holds the player's own playlist, that playlist and its
                // current index are passed back to startPlaying, at most once because of the
                // break.
                if (searchResult is AbsAudiosSearchCategory<*> && searchResult.audios() == PlayingService.playlist) {
                    mainActivity?.startPlaying(PlayingService.playlist, PlayingService.getCurrentIndex(), true, true, false, 0)
                    break
                }
            }

            showItems(data)
        } else {
            val filter = state.getFilter()
            // No results with a blank filter marks the adapter as an empty search; a non-blank
            // filter shows the nothing-found message instead.
            if (filter == null || filter.isBlank())
                (adapter as SearchAdapter?)?.setSearchEmpty(true)
            else
                showEmptyMessage(R.string.nothing_found, ResourceUtils.getString2(R.string.try_to_change_searchq))

        }
    }

    override fun setItems(data: List<SearchCategory<*, *>>) {
        // The adapter is created on the first call only; later calls replace its data.
        if (adapter == null)
            setListAdapter(SearchAdapter(activity!!, listView, this, data))
        else (adapter!! as SearchAdapter).setData(data)
    }

    override fun createActionController(data: List<SearchCategory<*, *>>): ActionController? {
        return null
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        // Search, Done, Go and Next are all treated as submitting the query; any other action
        // returns false and is left to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
            if (!isSearchable)
                updateSearchText()

            // The keyboard is hidden because results already update while typing through the
            // text-change listener.
            mainActivity?.searchPanel()?.hideKeyboard()
            handled = true
        }
        return handled
    }
}
