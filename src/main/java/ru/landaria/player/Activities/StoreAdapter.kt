package ru.landaria.player.Activities

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import ru.landaria.player.R

/**
 * The store's entries as the activity's data has them, each with its name and its install or
 * apply button.
 */
class StoreAdapter(val activity: StoreActivity) : RecyclerView.Adapter<StoreViewHolder>() {

    override fun getItemCount(): Int = activity.data?.entries?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder =
            StoreViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_store, parent, false))

    override fun onBindViewHolder(holder: StoreViewHolder, position: Int) {
        val data = activity.data!!
        val item = data.entries[position]
        val category = data.categories.firstOrNull { it.id == item.categoryId }
        holder.textName.text = item.name
        BindInstallState(this, InstalledCheck(this, item), BindInstallButton(this, holder, category), holder, category, item)
                .bindInstallState()
    }
}
