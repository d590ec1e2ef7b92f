/*
 * Wraps AlbumData loading with the owning task's context as a no-argument function returning
 * albums.
 */
package ru.landaria.player.plugin

import ru.landaria.player.Datas.search.AlbumData

internal class SearchCategoryLoader1(private val outer: SearchCategoryTask) : Function0<List<AlbumData>> {
    override fun invoke(): List<AlbumData> {
        return AlbumData.load(outer.context, null, 4)
    }
}
