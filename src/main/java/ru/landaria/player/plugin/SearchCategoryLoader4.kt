/*
 * Wraps PlaylistData loading with the owning task's context as a no-argument function returning
 * playlists.
 */
package ru.landaria.player.plugin

import ru.landaria.player.Datas.search.PlaylistData

internal class SearchCategoryLoader4(private val outer: SearchCategoryTask) : Function0<List<PlaylistData>> {
    override fun invoke(): List<PlaylistData> {
        return PlaylistData.load(outer.context, 4)
    }
}
