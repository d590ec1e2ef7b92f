package ru.landaria.player.Activities

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import ru.landaria.player.R

class StoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textName: TextView = view.findViewById(R.id.textTitle)
    val textInstall: TextView = view.findViewById(R.id.textInstall)
}
