/*
 * Lists VK audios for the current VkState and ties the tracks screen to VK: it picks the host
 * fragment for the state, builds the AudioAdapter and keeps drag reordering in step with storage.
 * isSupportedState accepts exactly the nine state ids for which createHostFragment returns a
 * fragment. A move either swaps rows in the local database inside one transaction or sends one
 * reorderAudio request to VK, and super.onItemMoved runs after either. reload skips a fetch when
 * this state is the one PlayingService is playing.
 */
package ru.landaria.player.vk.fragments

import android.support.v4.app.Fragment
import ru.landaria.player.Adapters.AudioAdapter
import ru.landaria.player.adapters.AudioListAdapter
import ru.landaria.player.Datas.DataSource
import ru.landaria.player.Fragments.AbsTracksFragment
import ru.landaria.player.Fragments.BaseFragment
import ru.landaria.player.Fragments.SearchResultFragment
import ru.landaria.player.Helpers.AppLog
import ru.landaria.player.Helpers.actioncontroller.ActionController
import ru.landaria.player.Services.PlayingService
import ru.landaria.player.Utils.RxHelper
import ru.landaria.player.vk.api.VkSocialApi
import ru.landaria.player.vk.api.model.VkAudio
import ru.landaria.player.vk.helpers.VkHelpers
import ru.landaria.player.vk.plugin.VkPluginConstants
import ru.landaria.player.vk.plugin.VkState

class TracksVkFragment : AbsTracksFragment() {
    override fun createAdapter(f: DataSource<*>): AudioListAdapter {
        return createAudioAdapter(f) as AudioListAdapter
    }

    override fun getHostFragment(): Fragment? {
        return createHostFragment()
    }

    override fun createSearchResultFragment(): SearchResultFragment {
        return VkSearchResultFragment()
    }

    fun createHostFragment() : BaseFragment?  {
        // Ids outside the four branches leave this null, matching isSupportedState returning false
        // for them.
        var fragment: BaseFragment? = null
        val w = state as VkState
        val id = w.id
        if (id == VkPluginConstants.VkStateType.friends || id == VkPluginConstants.VkStateType.friendsRequests || id == VkPluginConstants.VkStateType.friendsSuggestions) {
            // All friend sub-lists share one host opened on the plain friends state; the group ids
            // work the same way.
            fragment = FriendsVkFragment().withState(VkState(VkPluginConstants.VkStateType.friends))
        } else if (id == VkPluginConstants.VkStateType.groups || id == VkPluginConstants.VkStateType.groupsInvites || id == VkPluginConstants.VkStateType.groupsAdmin) {
            fragment = GroupsVkFragment().withState(VkState(VkPluginConstants.VkStateType.groups))
        } else if (id == VkPluginConstants.VkStateType.myMusic) {
            fragment = MyMusicHostFragment().withState(state)
        } else if (id == VkPluginConstants.VkStateType.album || id == VkPluginConstants.VkStateType.albumGroup) {
            // On the copy handed to the host, prevTitle moves into secondId and is then cleared.
            val vkState = (state as VkState).copyVkState()
            vkState.secondId = vkState.prevTitle
            vkState.prevTitle = null
            fragment = MyMusicHostFragment().withState(vkState)
        }
        return fragment
    }

    protected fun createAudioAdapter(audios: DataSource<*>): AudioAdapter {
        // The factory's controller must be non-null and an ActionController, or this throws.
        val audioAdapter = AudioAdapter(audios, activity!!, audios.controllerFactory.create(this, true)!! as ActionController, listView)
        return audioAdapter
    }

    override fun reload() {
        // When this list is the one being played, the service's playlist is shown instead of
        // loading again.
        if (state as VkState == PlayingService.state)
            showItems(PlayingService.playlist, false, false)
        else
            loadData()
    }

    override fun loadTracks() {
        super.loadTracks()
        refreshTracks(false)
    }

    override fun isSupportedState(): Boolean {
        val w = (state as VkState)
        val id = w.id
        return id == VkPluginConstants.VkStateType.friends || id == VkPluginConstants.VkStateType.friendsRequests || id == VkPluginConstants.VkStateType.friendsSuggestions
                || id == VkPluginConstants.VkStateType.groups || id == VkPluginConstants.VkStateType.groupsInvites
                || id == VkPluginConstants.VkStateType.groupsAdmin || id == VkPluginConstants.VkStateType.myMusic
                || id == VkPluginConstants.VkStateType.album || id == VkPluginConstants.VkStateType.albumGroup
    }

    override fun onItemMoved(from: Int, to: Int) {
        // Local user lists are reordered in the database by swapping the moved item with each
        // neighbour in turn, with all swaps committed in one transaction. For example, a move
        // from 4 to 1 swaps the moved item with 3, then 2, then 1.
        if ((state as VkState).isUserAudioList) {
            val helpers = VkHelpers.instance()
            helpers.database.beginTransactionNonExclusive()
            try {
                // Moving down, from 1 to 3 swaps with 2 then 3. The adapter is read before
                // super.onItemMoved, so index from holds the moved item on every pass.
                if (from > to)
                    for (i in from downTo to + 1) {
                        swapAudios(from, i - 1, helpers)
                    }
                else if (to > from)
                    for (i in from..to - 1) {
                        swapAudios(from, i + 1, helpers)
                    }
                else
                    throw IllegalArgumentException("from " + from + " cannot be equal to " + to)
                helpers.database.setTransactionSuccessful()
            } finally {
                helpers.database.endTransaction()
            }
        } else if ((state as VkState).id == VkPluginConstants.VkStateType.userAudios) {
            val adapter = listAdapter!! as AudioAdapter
            val before: Long
            // before is the albumId of the item that will sit just above the moved one, or 0 when
            // it lands at the top. Moving up from 4 to 1 uses the item at 0; moving down from 1 to
            // 3 uses the item now at 3, which shifts up to 2.
            if (from > to) {
                // перетаскиваем вверх
                before = if (to == 0) 0 else adapter.getItem(to - 1).albumId
            } else {
                before = adapter.getItem(to).albumId
            }
            // The result and any error are only logged; the local move goes ahead without waiting.
            RxHelper.applySchedulers(VkSocialApi.reorderAudio(adapter.getItem(from).albumId, before)).subscribe({ aBoolean -> AppLog.logDebug("reordered audios") },
                    { AppLog.logError(it) })
        }
        super.onItemMoved(from, to)
    }

    /**
     * from and to are adapter positions; both items must be VkAudio, and helpers.swap makes the
     * database change.
     */
    private fun swapAudios(from: Int, to: Int, helpers: VkHelpers) {
        val adapter = listAdapter!! as AudioAdapter
        val audio = adapter.audioList[from]
        val audio1 = adapter.audioList[to]
        helpers.swap((audio as VkAudio), (audio1 as VkAudio))
    }
}
