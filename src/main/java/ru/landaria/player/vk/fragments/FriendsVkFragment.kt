/*
 * Lists VK profiles, either as the results of a user search or as the friend list, chosen by
 * state.type. The friend list is filtered by the state's query only when that query is non-empty.
 * Tapping a profile opens MyMusicHostFragment with a STATE_FRIEND state built from that profile's
 * name and id. Long clicks are consumed without showing a menu, and the adapter is released when
 * the view is destroyed.
 */
package ru.landaria.player.vk.fragments

import android.view.View
import android.widget.AdapterView
import ru.landaria.player.R
import ru.landaria.player.vk.api.VkApiSearch
import ru.landaria.player.vk.api.VkSocialApi
import ru.landaria.player.vk.api.model.Profile
import ru.landaria.player.vk.plugin.VkPluginConstants
import ru.landaria.player.vk.plugin.VkState

class FriendsVkFragment : AbsVkFragment<Profile, VkFriendsAdapter>() {

    override fun loadData(): io.reactivex.Observable<List<Profile>> {
        var getFriends: io.reactivex.Observable<List<Profile>>
        // In user-search mode the query must be non-null (!!) and goes to the server search;
        // otherwise the friend list is loaded and filtered by the query only when one is given.
        if (state.type === VkPluginConstants.STATE_SEARCH_USERS) {
            getFriends = VkSocialApi.searchUsers(state.query!!)
        } else {
            getFriends = VkFriendsRequest.load()

            if (!state.query.isNullOrEmpty())
                getFriends = VkApiSearch.filterByQuery(getFriends, state.query!!)
        }

        return getFriends
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val profile = adapter!!.getItemAt(position) as Profile
        openFragment(MyMusicHostFragment().withState(VkState(VkPluginConstants.STATE_FRIEND,
                        profile.name, null, profile.id, 0)))
    }

    /**
     * Returns true without calling the base, so the item menu the base class would show never
     * appears.
     */
    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        return true
    }

    override fun setSearchTitle() {
        val title: String
        if (state.type === VkPluginConstants.STATE_SEARCH_USERS)
            // For example, the query "anna" gives the search label followed by ": anna"; a null or
            // blank query leaves just the label.
            title = getString(R.string.vk_search_users) + (if (state.query.isNullOrBlank()) "" else ": " + state.query)
        else
            title = getString(R.string.Friends)


        showTitle(title, R.attr.menu_ic_friend)
    }

    override fun initAdapter(data: List<Profile>) {
        adapter = VkFriendsAdapter(activity!!, data, getListView())
    }

    /**
     * Releases the adapter after the base teardown; a null adapter is skipped.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        val friendsAdapter = adapter
        friendsAdapter?.release()
    }
}
