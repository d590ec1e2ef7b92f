/*
 * Builds the local-library search results as a list of categories for tracks, albums, artists,
 * playlists and genres. loadSearchResults reads the query and navigation context from
 * searchState() and returns an Observable that runs CategoriesCallable when subscribed. The
 * callable builds tracks first, then hands each other category's loader to addCategory in a fixed
 * order, all appending to one shared list. A category whose loader finds nothing is left out. The
 * category matching the current state's category can be moved to the front, ahead of tracks.
 */
package ru.landaria.player.Fragments.local

import io.reactivex.Observable
import java.util.concurrent.Callable
import ru.landaria.player.Datas.AbsAudiosSearchCategory
import ru.landaria.player.Datas.CategoryItem
import ru.landaria.player.Datas.LocalTrackList
import ru.landaria.player.Datas.TrackCategoryItem
import ru.landaria.player.Datas.local.LocalAlbumsCategory
import ru.landaria.player.Datas.local.LocalArtistsCategory
import ru.landaria.player.Datas.local.LocalGenresCategory
import ru.landaria.player.Datas.local.LocalPlaylistsCategory
import ru.landaria.player.Datas.local.LocalTrack
import ru.landaria.player.Datas.states.LocalState
import ru.landaria.player.Fragments.SearchResultFragment
import ru.landaria.player.R
import ru.landaria.player.utils.ResourceUtils
import ru.landaria.player.categories.LocalCategory

class LocalSearchResultFragment : SearchResultFragment() {

    override fun loadSearchResults(): Observable<List<AbsAudiosSearchCategory<*, *>>> {
        // The flag is set before any work runs, even though the search itself only happens when
        // the Observable is subscribed.
        searchWasPerformed = true
        // A null filter or previous fragment becomes an empty string, while the previous filter
        // stays nullable and is passed through as the section.
        val searchQuery = searchState().getFilter() ?: ""
        val previousFragmentInSearch = searchState().getPreviousFragmentInSearch() ?: ""
        val section = searchState().getPreviousFilter()

        return getSearchCategories(searchQuery, previousFragmentInSearch, section)
    }

    private fun addCategory(categoryId: Int,
                            searchQuery: String,
                            loader: () -> List<LocalTrack>,
                            items: MutableList<AbsAudiosSearchCategory<*, *>>,
                            titleId: Int) {
        // The loader runs synchronously on the callable's thread, so this method is only called
        // from CategoriesCallable.call.
        val tracks = loader()
        // An empty result adds nothing, so that category is absent from the list rather than shown
        // empty.
        if (tracks.size > 0) {
            // The hasMore flag comes from removeExtraItem on the loaded list, which is the only
            // source of the flag for these categories.
            val hasMore = removeExtraItem(tracks)
            val categoryName = ResourceUtils.getString2(titleId)

            val state = LocalState(categoryId, filter = searchQuery)
            // The category of the current state goes first, unless it is the tracks category
            var isParent = categoryId != LocalCategory.trackId() && categoryId == searchState().getCategoryId()
            // A non-empty sub-filter cancels front placement even when the category ids match.
            if (isParent) {
                val filter = searchState().getSubFilter()
                isParent = filter.isNullOrEmpty()
            }
            val item = CategoryItem(categoryName, LocalTrackList(tracks), hasMore, state)
            if (isParent) {
                // Index 0 places the item even before the tracks category that call added earlier.
                // For example, if the state's category is artists and the sub-filter is empty, the
                // order becomes artists, tracks, albums, playlists, genres.
                items.add(0, item)
            } else {
                items.add(item)
            }
        }
    }

    fun getSearchCategories(searchQuery: String,
                            previousFragmentInSearch: String,
                            section: String?): Observable<List<AbsAudiosSearchCategory<*, *>>> {
        // fromCallable defers the whole search until subscription and emits the built list once.
        return Observable.fromCallable(CategoriesCallable(this, searchQuery, previousFragmentInSearch, section))
    }

    /**
     * Holds the query and navigation context so the search can run later, whenever the Observable
     * is subscribed.
     */
    private class CategoriesCallable(val fragment: LocalSearchResultFragment,
                                     val searchQuery: String,
                                     val previousFragmentInSearch: String,
                                     val section: String?)
        : Callable<ArrayList<AbsAudiosSearchCategory<*, *>>> {
        override fun call(): ArrayList<AbsAudiosSearchCategory<*, *>> {
            val items = ArrayList<AbsAudiosSearchCategory<*, *>>()
            val state = LocalState(LocalCategory.trackId())
            // One more track than the three shown is requested, so a fourth result shows that more
            // exist.
            val tracks = state.loadAudios().search(searchQuery, 4)

            if (tracks.count() > 0) {
                // Only the tracks state gets the previous fragment and previous filter. The other
                // categories get just the query through their LocalState constructor.
                state.setFilter(searchQuery)
                state.setPreviousFragmentInSearch(previousFragmentInSearch)
                state.setPreviousFilter(section)
                // With 4 results, isLoadMore is true and the list is cut to 3. With 2 results,
                // both are shown and isLoadMore is false.
                val isLoadMore = tracks.count() > 3
                if (isLoadMore) tracks.truncate(3)
                val category = TrackCategoryItem(ResourceUtils.getString2(R.string.tracks),
                        tracks, isLoadMore, state)
                items.add(category)
            }

            // The categories are added in a fixed order, which is their display order unless
            // addCategory moves the current state's category to the front.
            fragment.addCategory(LocalCategory.albumId(),
                    searchQuery,
                    { LocalAlbumsCategory.search(searchQuery, null, 4) }, items, R.string.albums)

            fragment.addCategory(LocalCategory.artistId(),
                    searchQuery,
                    { LocalArtistsCategory.search(searchQuery, 1, 4) }, items, R.string.artists)

            fragment.addCategory(LocalCategory.playlistId(),
                    searchQuery,
                    { LocalPlaylistsCategory.search(searchQuery, 4, 1) }, items, R.string.Playlists)

            fragment.addCategory(LocalCategory.genreId(),
                    searchQuery,
                    { LocalGenresCategory.search(searchQuery, 4) }, items, R.string.genres)

            return items
        }
    }

}
