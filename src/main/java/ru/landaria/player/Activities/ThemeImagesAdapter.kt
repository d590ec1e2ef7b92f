package ru.landaria.player.Activities

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import ru.landaria.player.MainActivity

/**
 * Pictures of the premium skins in a row, each item an ImageView of itemLayout; a tap opens the
 * picture in full size.
 */
class ThemeImagesAdapter(private val fullImageUrls: List<String>, private val itemLayout: Int,
                         private val imageUrls: List<String>) : RecyclerView.Adapter<ThemeImagesAdapter.Holder>() {

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun getItemCount(): Int = imageUrls.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(itemLayout, parent, false) as ImageView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        MainActivity.getImageLoader(holder.image.context).displayImage(imageUrls[position], holder.image)
        holder.image.setOnClickListener {
            it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fullImageUrls[position])))
        }
    }
}
