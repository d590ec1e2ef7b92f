/*
 * Base for VK list fragments that show a List of DATA using a VkState. The state is taken from the
 * fragment arguments in onCreate, search opens a VkSearchResultFragment, and a long click opens
 * the adapter's item menu anchored on the row's dots icon. Loaded data is either shown as items or
 * replaced by a "nothing found" view.
 */
package ru.landaria.player.vk.fragments

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import ru.landaria.player.Adapters.AbsMenuListAdapter
import ru.landaria.player.Fragments.AbsListFragment
import ru.landaria.player.Fragments.SearchResultFragment
import ru.landaria.player.Helpers.BundleKeys
import ru.landaria.player.Helpers.actioncontroller.ActionController
import ru.landaria.player.R
import ru.landaria.player.vk.plugin.VkState

abstract class AbsVkFragment<DATA, ADAPTER : AbsMenuListAdapter<DATA, *>> : AbsListFragment<VkState, ADAPTER, List<DATA>>() {

    public override val searchFragment: SearchResultFragment
        get() = VkSearchResultFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment must be created with arguments holding EXTRA_STATE; without arguments the
        // !! throws.
        initState(arguments!!.getParcelable(BundleKeys.EXTRA_STATE))
    }

    override fun refreshAdapter() {
    }

    override fun onItemRemoved(p: Int) {
    }

    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        adapter!!.showItemMenu(position,
                view.findViewById(R.id.imageDots))
        return true
    }

    override fun createActionController(list: List<DATA>): ActionController? {
        return null
    }

    /**
     * After the base handling, a non-empty list is passed to setItems, while an empty one shows
     * the "nothing found" message with a pull hint instead.
     */
    override fun showItems(data: List<DATA>, isNeedClear: Boolean, isNeedCheckNew: Boolean) {
        super.showItems(data, isNeedClear, isNeedCheckNew)

        if (data.size > 0)
            setItems(data)
        else
            showEmptyView(R.string.nothing_found, getString(R.string.nothing_found_pull))
    }
}
