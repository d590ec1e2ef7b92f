package ru.landaria.player.Activities

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object RoundedBackground {
    /** A rectangle of the colour with corners of the radius in pixels. */
    fun create(color: Int, radius: Float): Drawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }
}
