/*
 * Wraps ArtistData loading with the owning task's context as a no-argument function returning
 * artists.
 */
package ru.landaria.player.plugin

import ru.landaria.player.Datas.search.ArtistData

internal class SearchCategoryLoader2(private val outer: SearchCategoryTask) : Function0<List<ArtistData>> {
    override fun invoke(): List<ArtistData> {
        return ArtistData.load(outer.context, 1, 4)
    }
}
