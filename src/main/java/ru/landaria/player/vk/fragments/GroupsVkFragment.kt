/*
 * Lists VK groups, either as results of a group search or as the user's groups, chosen by
 * state.type. The group list is filtered by the query only when one is set. Tapping a group opens
 * MyMusicHostFragment with a STATE_GROUP state carrying the group's name and id. Long clicks are
 * consumed without a menu, and the adapter is released with the view.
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

class GroupsVkFragment : AbsVkFragment<Profile, VkGroupsAdapter>() {

    override fun loadData(): io.reactivex.Observable<List<Profile>> {
        var getGroups: io.reactivex.Observable<List<Profile>>
        // In group-search mode a null query would throw at !!; outside it, filtering is applied
        // only for a non-empty query.
        if (state.type === VkPluginConstants.STATE_SEARCH_GROUPS) {
            getGroups = VkSocialApi.searchGroups(state.query!!)
        } else {
            getGroups = VkGroupsRequest.load()

            if (!state.query.isNullOrEmpty())
                getGroups = VkApiSearch.filterByQuery(getGroups, state.query!!)
        }

        return getGroups
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val profile = adapter!!.getItemAt(position) as Profile

        openFragment(MyMusicHostFragment().withState(VkState(VkPluginConstants.STATE_GROUP,
                        profile.name, null, profile.id, 0)))
    }

    /**
     * Consumes the long click so the base class's item menu is not shown.
     */
    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        return true
    }

    override fun initAdapter(data: List<Profile>) {
        adapter = VkGroupsAdapter(activity!!, data, getListView())
    }

    override fun onDestroyView() {
        super.onDestroyView()

        adapter?.release()
    }

    override fun setSearchTitle() {
        // Unlike the friends screen, the Groups label is used in both modes, with ": query" added
        // only when the query is not blank.
        val title = getString(R.string.Groups) +
                if (state.query.isNullOrBlank()) "" else ": " + state.query
        showTitle(title, R.attr.menu_ic_group)
    }
}
