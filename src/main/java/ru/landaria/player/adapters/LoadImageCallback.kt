package ru.landaria.player.Adapters

import com.facebook.imagepipeline.request.Postprocessor
import ru.landaria.player.R
import ru.landaria.player.Utils.ImageUtils

/**
 * Displays a loaded image only if the holder is still bound to the same position.
 */
class LoadImageCallback(private val holder: AudioViewHolder,
                        private val position: Int,
                        private val imageSize: Int,
                        private val postprocessor: Postprocessor) : (String) -> Unit {
    override fun invoke(it: String) {
        // Holders are recycled while loads run, so a missing tag or another position means the
        // result belongs to a different row and is skipped.
        val tag = holder.itemView.getTag(R.id.position) as Int?
        if (tag != null && tag == position) {
            ImageUtils.display(it,
                    holder.imageView, imageSize, postprocessor)
        }
    }
}
