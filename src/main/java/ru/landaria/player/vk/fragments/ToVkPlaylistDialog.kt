/*
 * Shows the user's VK playlists in a dialog so the base dialog's audios can be added to one,
 * either by tapping an existing playlist or by creating a new one. Playlists fetched from
 * VkSocialApi are cached in a DataViewModel, so a recreated view reuses them instead of fetching
 * again. Results go through showResults, which builds the PlaylistsAdapter once and later only
 * replaces its items. Most requests are bound to DESTROY_VIEW, so their callbacks stop once the
 * view is gone.
 */
package ru.landaria.player.vk.fragments

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.trello.rxlifecycle2.android.FragmentEvent
import ru.landaria.player.Datas.DataViewModel
import ru.landaria.player.Datas.main.AbsAudio
import ru.landaria.player.Dialogs.AbsToPlaylistDialog
import ru.landaria.player.R
import ru.landaria.player.Utils.ErrorsToastErrorHandler21
import ru.landaria.player.utils.ErrorMessages
import ru.landaria.player.Utils.RxHelper
import ru.landaria.player.utils.ToastUtils
import ru.landaria.player.vk.api.VkSocialApi
import ru.landaria.player.vk.api.model.PlaylistVk
import ru.landaria.player.vk.api.model.VkAudio
import ru.landaria.player.vk.data.VkAuth

class ToVkPlaylistDialog : AbsToPlaylistDialog<AbsAudio>() {
    companion object

    /**
     * Null until the first non-empty result arrives; getItemCount then reports 0 and hasPlaylist
     * reports false.
     */
    private var adapter: PlaylistsAdapter? = null

    override fun getItemCount(): Int {
        return if (adapter != null) adapter!!.count else 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ViewModel outlives configuration changes, so data here is what addCurrentAudio
        // stored for an earlier view.
        val viewModel = ViewModelProviders.of(this).get(DataViewModel::class.java)
        val data = viewModel.data

        @Suppress("UNCHECKED_CAST")
        if (data == null)
            loadPlaylists()
        else
            showResults(data as MutableList<PlaylistVk>)

        updateListState()
    }

    private fun addCurrentAudio() {
        refreshLayout.a(true)
        // Only the first audio is sent, and it must be a VkAudio or the cast throws.
        val audio = audios[0] as VkAudio
        RxHelper.applySchedulers(VkSocialApi.getPlaylistsFor(VkAuth.session.userId, audio),
                bindUntilEvent(FragmentEvent.DESTROY_VIEW)).subscribe({
            @Suppress("UNCHECKED_CAST")
            (ViewModelProviders.of(this).get(DataViewModel::class.java) as DataViewModel<MutableList<PlaylistVk>>).data = it
            showResults(it)
        }, {
            showError(it)
        })
    }

    fun showResults(result: List<PlaylistVk>) {
        refreshLayout.a(false)
        // An empty result shows the empty state and leaves an existing adapter's items as they
        // were.
        if (result.isNotEmpty()) {
            if (adapter == null) {
                adapter = PlaylistsAdapter(activity!!, result)
                listView.adapter = adapter
            } else
                adapter!!.setItems(result)
            updateListState()
        } else
            showEmptyState(R.string.nothing_found, R.string.nothing_found_pull)
    }

    fun showError(throwable: Throwable) {
        refreshLayout.a(false)
        showMessage(R.string.error, ErrorMessages.getErrorMessage(throwable))
        // With no adapter yet, nothing is cleared.
        adapter?.setItems(ArrayList<PlaylistVk>())
    }

    override fun hasPlaylist(pls: String): Boolean {
        val adapter = this.adapter ?: return false
        // Exact title match; with count 0 the range 0..-1 is empty, giving false.
        return (0..adapter.count - 1).any { adapter.getItem(it).title == pls }
    }

    override fun createPlaylist(playlist: String) {
        refreshLayout.a(true)
        // The playlist emitted by this request becomes the target for adding every audio, and the
        // dialog closes only after both steps succeed.
        RxHelper.applySchedulers(VkSocialApi.createPlaylist(playlist),
                bindUntilEvent(FragmentEvent.DESTROY_VIEW)).subscribe({
            @Suppress("UNCHECKED_CAST")
            RxHelper.applySchedulers(VkSocialApi.addAudioToPlaylist(audios as List<VkAudio>, it, true),
                    bindUntilEvent(FragmentEvent.DESTROY_VIEW)).subscribe({
                dismiss()
                ToastUtils.showShortRes(R.string.successfully)
            }, {
                refreshLayout.a(false)
                ErrorsToastErrorHandler21(it)
            })
        }, {
            refreshLayout.a(false)
            ErrorsToastErrorHandler21(it)
        })
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, l: Long) {
        refreshLayout.a(true)
        @Suppress("UNCHECKED_CAST")
        RxHelper.applySchedulers(VkSocialApi.addAudioToPlaylist(audios as List<VkAudio>, adapter!!.getItem(position), true)).subscribe({
            if (!isActive) {
                dismiss()
                ToastUtils.showShortRes(R.string.successfully)
            }
        }, {
            if (!isActive) {
                refreshLayout.a(false)
                ErrorsToastErrorHandler21(it)
            }
        })
    }

    override fun onClick(v: View?) {
        // A click here reloads the playlist list.
        addCurrentAudio()
    }
}
