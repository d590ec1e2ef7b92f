/*
 * Shows the VK playlists that belong to the id in the current state and lets the user create,
 * rename, follow or drop them. loadItems supplies the list, and onDataLoaded either builds a
 * PlaylistAdapter or refreshes it. Every later action finds its playlist in that adapter by
 * position. Each network request goes through RxUtils.bind with bindUntilEvent(DESTROY_VIEW), so
 * it stops when the view is destroyed, and small callback objects carry the playlist or position
 * it needs. The create and edit dialogs are shown under fixed tags so their listeners can be
 * reattached after recreation.
 */
package ru.landaria.player.vk.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.PopupMenu

import com.trello.rxlifecycle2.android.FragmentEvent

import ru.landaria.player.Dialogs.NewPlaylistDialog
import ru.landaria.player.Dialogs.SureDialog
import ru.landaria.player.Fragments.BaseFragment
import ru.landaria.player.Helpers.Constants
import ru.landaria.player.Helpers.actioncontroller.ActionController
import ru.landaria.player.R
import ru.landaria.player.utils.ResourceUtils
import ru.landaria.player.Utils.ErrorsToastErrorHandler2
import ru.landaria.player.Utils.RxUtils
import ru.landaria.player.utils.ToastUtils
import ru.landaria.player.vk.api.VkSocialApi
import ru.landaria.player.vk.api.model.VkPlaylist
import ru.landaria.player.vk.plugin.VkPluginConstants.VkStateType
import ru.landaria.player.vk.plugin.VkState
import ru.landaria.player.vk.plugin.VkTracking

class PlaylistsVkFragment : AbsVkFragment<List<VkPlaylist>>() {

    companion object

    private var itemWidth: Int = 0
    private var itemHeight: Int = 0
    private var gridItemLayout: Int = 0
    /**
     * Stays -1 until the edit menu item is chosen. EditListener later reads it to find the
     * playlist to rename, so it must be set before the edit dialog returns a name.
     */
    var selectedPosition = -1
        private set


    /**
     * Kept as a field so that restoreDialogListeners can attach this same listener to a recreated
     * "tag_create" dialog.
     */
    private val createListener = CreateListener(this)

    private class CreateListener(internal val fragment: PlaylistsVkFragment) : NewPlaylistDialog.Callback {

        // Puts the created playlist at index 0, so it appears at the top of the list without a
        // reload.
        private class CreateCallback internal constructor(private val owner: CreateListener) {
            internal fun onPlaylistCreated(playlist: VkPlaylist) {
                val adapter = owner.fragment.adapter as PlaylistAdapter?
                adapter!!.insert(playlist, 0)
            }
        }

        // Compares the name with every adapter title, ignoring case, so "Rock" clashes with
        // "rock". With no adapter yet there is nothing to clash with, and the result is false.
        override fun hasPlaylistNamed(pls: String): Boolean {
            return if (fragment.adapter != null)
                (0 until (fragment.adapter as PlaylistAdapter).itemsCount()).any { (fragment.adapter as PlaylistAdapter).itemAt(it).title.equals(pls, ignoreCase = true) }
            else
                false
        }

        // Success goes to CreateCallback and errors go to ErrorsToastErrorHandler2.
        override fun onNameEntered(pls: String) {
            RxUtils.bind(VkSocialApi.createPlaylist(pls), fragment.bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                    .subscribe(CreateCallback(this)::onPlaylistCreated, ErrorsToastErrorHandler2())
        }
    }

    private val editListener = EditListener(this)

    private class EditListener(internal val fragment: PlaylistsVkFragment) : NewPlaylistDialog.Callback {

        private class RenameCallback internal constructor(private val owner: EditListener, private val playlist: VkPlaylist, private val newName: String) {
            /**
             * Puts newName on the playlist object already held by the adapter, not on the returned
             * value, then redraws the adapter so the row shows the new title.
             */
            internal fun onRenamed(updated: VkPlaylist) {
                playlist.rename(newName)
                if (owner.fragment.adapter != null)
                    (owner.fragment.adapter as PlaylistAdapter).notifyDataSetChanged()
            }
        }

        override fun hasPlaylistNamed(pls: String): Boolean {
            // Renaming never reports a clash, so the dialog accepts any name.
            return false
        }

        override fun onNameEntered(newName: String) {
            // Depends on selectedPosition, which setSelectedPosition sets before this dialog
            // opens.
            val playlist = (fragment.adapter as PlaylistAdapter).itemAt(fragment.selectedPosition)
            RxUtils.bind(VkSocialApi.renamePlaylist(playlist, newName), fragment.bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                    .subscribe(RenameCallback(this, playlist, newName)::onRenamed, ErrorsToastErrorHandler2())
        }
    }

    override fun loadItems(): io.reactivex.Observable<List<VkPlaylist>> {
        return VkSocialApi.getPlaylists(state.effectiveId)
    }

    /**
     * In FRIENDS or GROUPS state the source screen is the friend list or group list fragment.
     * Every other state falls back to the parent's choice.
     */
    override fun createSourceFragment(): Fragment? {
        val type = state.type
        return when (type) {
            VkStateType.FRIENDS -> FriendsVkFragment().withState(VkState(VkStateType.FRIEND_LIST))
            VkStateType.GROUPS -> GroupsVkFragment().withState(VkState(VkStateType.GROUP_LIST))
            else -> super.createSourceFragment()
        }
    }

    /**
     * On the first load the adapter is built with the layout and height found in setupView. Later
     * loads only replace its items, which keeps the existing adapter.
     */
    override fun onDataLoaded(data: List<VkPlaylist>) {
        if (adapter == null) {
            adapter = PlaylistAdapter(this, activity!!, data, gridItemLayout, itemHeight)
        } else {
            (adapter as PlaylistAdapter).updateItems(data)

        }

    }

    /**
     * After recreation the dialog fragments come back without their callbacks, so each one found
     * by its tag gets its listener again. A first start has no saved state and has no dialogs to
     * restore.
     */
    override fun restoreDialogListeners(savedInstanceState: Bundle?) {
        super.restoreDialogListeners(savedInstanceState)
        if (savedInstanceState != null) {
            val dialog = activity!!.supportFragmentManager.findFragmentByTag("tag_create") as NewPlaylistDialog?
            dialog?.setCallback(createListener)
            val dialog1 = activity!!.supportFragmentManager.findFragmentByTag("tag_edit") as NewPlaylistDialog?
            dialog1?.setCallback(editListener)
        }
    }

    override fun updateMenuIcon() {
        // GROUPS gets the group icon, FRIENDS gets the friend icon, and every other state gets the
        // music icon.
        val iconRes = when {
            state.type == VkStateType.GROUPS -> R.attr.menu_ic_group
            state.type == VkStateType.FRIENDS -> R.attr.menu_ic_friend
            else -> R.attr.menu_ic_music
        }
        setMenuIcon(state.title, iconRes)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Reads the state again from the arguments before checking it. Only the PLAYLISTS state
        // offers the create menu.
        state = arguments!!.getParcelable(Constants.EXTRA_STATE)
        if (state.type == VkStateType.PLAYLISTS)
            addPlaylistMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.itemNewPlaylist -> {
                // The current number of playlists is passed to the dialog, or 0 when no adapter
                // exists yet.
                val count = (adapter as PlaylistAdapter?)?.count ?: 0
                // Mode 1 is used for creation here, while setSelectedPosition uses 2 for editing.
                val dialog = NewPlaylistDialog.newInstance(1, count = count)
                dialog.setCallback(createListener)
                dialog.show(activity!!.supportFragmentManager, "tag_create")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val playlist = (adapter as PlaylistAdapter).itemAt(position)
        // The tracks screen gets a new state that carries this playlist's id, owner and follow
        // flag, along with the current state's type and searchKey.
        val fragment = TracksVkFragment().withState(VkState(state.type, playlist.title, null, playlistId = playlist.id, ownerId = playlist.ownerId, searchKey = state.searchKey, isFollowed = playlist.isFollowed))
        mainActivity!!.slidingMenu.touchModeAbove = 1
        addFragment(fragment)
    }

    /**
     * FRIENDS and GROUPS states report single mode. Other states defer to the parent.
     */
    override val isSingleMode: Boolean
        get() {
            val type = state.type
            return when (type) {
                VkStateType.FRIENDS, VkStateType.GROUPS -> true
                else -> super.isSingleMode
            }
        }

    /**
     * Sends an unfollow request for the playlist at position. The add flag only decides what
     * ToggleCallback does once the request succeeds.
     */
    private fun toggleInPlaylist(position: Int, add: Boolean) {
        val playlist = (adapter as PlaylistAdapter).itemAt(position)

        RxUtils.bind(VkSocialApi.unfollowPlaylist(playlist), bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(ToggleCallback(this, add, position, playlist)::onResult, ErrorsToastErrorHandler2())
    }

    /**
     * On a true result, isAdd removes the row at the stored position. Otherwise it marks the
     * playlist as not followed and shows a success toast while keeping the row. A false result
     * shows an error toast.
     */
    private class ToggleCallback(internal val fragment: PlaylistsVkFragment, internal val isAdd: Boolean, internal val position: Int, internal val playlist: VkPlaylist) {
        internal  fun onResult(result: Boolean?) {
            if (result!!) {
                if (isAdd) {
                    (fragment.adapter as PlaylistAdapter).removeItem(position)
                } else {
                    playlist.isFollowed = false
                    ToastUtils.showShortRes(R.string.successfully)
                }
            } else {
                ToastUtils.showShortRes(R.string.error)
            }
        }
    }

    /**
     * Stores the position for EditListener, then opens the edit dialog filled with that playlist's
     * current title and the playlist count.
     */
    private fun setSelectedPosition(position: Int) {
        selectedPosition = position
        val adapter = adapter as PlaylistAdapter?
        val title = adapter?.itemAt(position)?.title
        val count = adapter?.count ?: 0
        val dialog = NewPlaylistDialog.newInstance(2, title, count)
        dialog.setCallback(editListener)
        dialog.show(activity!!.supportFragmentManager, "tag_edit")
    }

    /**
     * After a successful follow request it marks the playlist as followed, so prepareMenu in
     * OwnPlaylistActions will hide editing for it.
     */
    private class LikeCallback internal constructor(internal val playlist: VkPlaylist) {
        internal fun onResult(result: Boolean) {
            if (result) {
                playlist.isFollowed = true
                ToastUtils.showShortRes(R.string.successfully)
            } else {
                ToastUtils.showShortRes(R.string.error)
            }
        }
    }

    /**
     * The PLAYLISTS state gets edit and delete actions. Every other state gets like or delete
     * actions built per item.
     */
    override fun createActionController(list: List<VkPlaylist>): ActionController {
        return if (state.type == VkStateType.PLAYLISTS)
            OwnPlaylistActions(this, list, this)
        else
            OtherPlaylistActions(this, list, this)

    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        // The grid item layout comes from a theme attribute and is resolved before the parent sets
        // up the view.
        gridItemLayout = ResourceUtils.resolveAttrResId(R.attr.list_playlist_grid_item, activity!!)
        super.setupView(view, savedInstanceState)
        // Item sizes are read only when the theme gives a grid layout. Otherwise width and height
        // stay 0, and a 0 height goes to the adapter.
        if (gridItemLayout != 0) {
            val sizes = itemSize
            itemWidth = sizes[0]
            itemHeight = sizes[1]
        }
    }

    private class OwnPlaylistActions internal constructor(private val fragment: PlaylistsVkFragment, private val items: List<VkPlaylist>, fragment1: BaseFragment) : ActionController(fragment1) {

        override val trackingName: String
            get() = VkTracking.playlistsTrackingName()

        override fun onMenuItemClick(itemId: Int, position: Int): Boolean {
            when (itemId) {
                R.id.itemEditAlbum -> fragment.setSelectedPosition(position)

                // After confirmation the position is passed back to toggleInPlaylist with add =
                // true, so a successful request removes the row.
                R.id.itemDeleteList -> SureDialog.show({ fragment.toggleInPlaylist(it, true) }, fragment, "deletePlaylstNoAsk", fragment.getString(R.string.delete_playlist), position)
                else -> return super.onMenuItemClick(itemId, position)
            }
            return true
        }

        override fun prepareMenu(menu: Menu, position: Int) {
            super.prepareMenu(menu, position)
            // A followed playlist cannot be renamed, so the edit item is removed from its menu.
            if (items[position].isFollowed)
                menu.removeItem(R.id.itemEditAlbum)
        }

        override fun inflateMenu(popupMenu: PopupMenu, position: Int) {
            popupMenu.inflate(R.menu.action_local_playlist)
        }
    }

    private class OtherPlaylistActions internal constructor(private val fragment: PlaylistsVkFragment, private val items: List<VkPlaylist>, fragment1: BaseFragment) : ActionController(fragment1) {

        override val trackingName: String
            get() = VkTracking.playlistsTrackingName()

        /**
         * Nothing is inflated here, because prepareMenu adds the single item this menu needs.
         */
        override fun inflateMenu(popupMenu: PopupMenu, position: Int) {
            // items are added in prepareMenu
        }

        override fun prepareMenu(menu: Menu, position: Int) {
            super.prepareMenu(menu, position)
            // An owned playlist gets a delete item. Any other playlist gets a like item.
            if (items[position].isOwned)
                menu.add(0, R.id.itemDelete, 0, ResourceUtils.getString2(R.string.delete_playlist))
            else
                menu.add(0, R.id.itemToPlaylist, 0, ResourceUtils.getString2(R.string.like))
        }

        override fun onMenuItemClick(itemId: Int, position: Int): Boolean {
            when (itemId) {
                R.id.itemToPlaylist -> {
                    val playlist = (fragment.adapter as PlaylistAdapter).itemAt(position)
                    // Sends a follow request, and LikeCallback records the result on the same
                    // playlist object.
                    RxUtils.bind(VkSocialApi.followPlaylist(playlist), baseFragment.bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                            .subscribe(LikeCallback(playlist)::onResult, ErrorsToastErrorHandler2())
                }

                // After confirmation add = false is passed, so success marks the playlist as not
                // followed while keeping its row.
                R.id.itemDelete -> SureDialog.show({ fragment.toggleInPlaylist(it, false) }, fragment, "deletePlaylstNoAsk", fragment.getString(R.string.delete_playlist), position)
                else -> return super.onMenuItemClick(itemId, position)
            }
            return true
        }
    }
}
