/*
 * Wraps TrackData loading with the task's context as a no-argument function returning tracks.
 */
package ru.landaria.player.plugin

import ru.landaria.player.Datas.search.TrackData

internal class SearchCategoryLoader3(private val outer: SearchCategoryTask) : Function0<List<TrackData>> {
    override fun invoke(): List<TrackData> {
        return TrackData.load(outer.context, 4, 1)
    }
}
