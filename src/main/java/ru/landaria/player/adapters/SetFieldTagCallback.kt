package ru.landaria.player.Adapters

import android.widget.TextView

/**
 * Result callback that writes a field only while the view's tag still equals the position it was
 * created for.
 */
class SetFieldTagCallback(private val tv: TextView, private val pos: Int) : (Int?) -> Unit {
    override fun invoke(it: Int?) {
        // Only apply the result if the view still shows the same position
        if (tv.tag != null && tv.tag as Int == pos) {
            // A value of -1 leaves the view untouched.
            if (it != -1)
                ImageLoader.applyField(ImageLoaderHolder.instance, tv, it!!)
        }
    }

}
