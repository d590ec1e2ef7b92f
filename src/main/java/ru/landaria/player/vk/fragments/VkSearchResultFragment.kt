/*
 * Builds the VK search screen's result categories as an Rx stream: saved tracks from local
 * storage, the user's own matching tracks, global VK results for tracks, groups and users, and
 * matching friends and groups. The saved list is built once and cached. Concat emits it alone
 * first, then each joinWithChangeList step adds to that same ArrayList instance in place, and it
 * is zipped with the profile categories, so the second emission carries everything. Duplicates are
 * pruned along the chain: my-music drops saved tracks, and global tracks drop my-music tracks. The
 * user's full track list is kept in savedAudios so later searches on this fragment skip that
 * request.
 */
package ru.landaria.player.vk.fragments

import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import ru.landaria.player.App
import ru.landaria.player.Datas.AbsAudiosSearchCategory
import ru.landaria.player.Datas.LocalTrackList
import ru.landaria.player.Datas.local.LocalAudioCategory
import ru.landaria.player.Datas.main.AudioPlaylist
import ru.landaria.player.Fragments.SearchResultFragment
import ru.landaria.player.R
import ru.landaria.player.utils.ResourceUtils
import ru.landaria.player.extensions.CollectionUtils
import ru.landaria.player.vk.api.VkApiSearch
import ru.landaria.player.vk.api.VkSocialApi
import ru.landaria.player.vk.api.model.Profile
import ru.landaria.player.vk.api.model.VkAudio
import ru.landaria.player.vk.api.model.VkSearchResult
import ru.landaria.player.vk.data.VkAuth
import ru.landaria.player.vk.data.VkProfilesCategory
import ru.landaria.player.vk.helpers.VkHelpers
import ru.landaria.player.vk.plugin.VkAudioPlaylist
import ru.landaria.player.vk.plugin.VkPluginConstants
import ru.landaria.player.vk.plugin.VkState
import ru.landaria.player.vk.plugin.VkStateType
import java.util.ArrayList
import java.util.concurrent.Callable

class VkSearchResultFragment : SearchResultFragment() {
    override fun getSearchType(): Int = 2

    override fun loadSearchResults(): Observable<List<AbsAudiosSearchCategory<*, *>>> {
        // The flag is read before being set, so only the first call on this fragment passes
        // firstTime = true, which gates the analytics event. A null filter or previous fragment
        // becomes an empty string, while previousFilter stays nullable.
        val wasFirstTime = !searchWasPerformed
        searchWasPerformed = true
        return getSearchCategories(currentState().filter ?: "", currentState().previousFragmentInSearch ?: "", currentState().previousFilter, wasFirstTime)
    }

    /**
     * Full list of the user's own tracks, filled by the first network fetch in getSearchCategories
     * or from outside via setSavedAudios; while it is null, each search requests it again.
     */
    private var savedAudios: List<VkAudio>? = null

    fun setSavedAudios(savedAudios: List<VkAudio>) {
        this.savedAudios = savedAudios
    }

    fun getSearchCategories(searchQuery: String, previousFragmentInSearch: String, previousFilter: String?, firstTime: Boolean): Observable<List<AbsAudiosSearchCategory<*, *>>> {
        if (firstTime) {
            FirebaseAnalytics.getInstance(App.get()).logEvent("search_vk_performed", null)
        }

        // cache() lets this one query feed both the first concat emission and the join chain, so
        // both receive the same ArrayList, which the later steps add to.
        val savedObservable = Observable.fromCallable(Callable { buildSavedCategories(searchQuery, previousFragmentInSearch, previousFilter) })
                .cache()

        // Integer.MAX_VALUE is passed as the load limit; the local search below caps each side at
        // 4 results.
        val friendsObservable = VkFriendsRequest.load(Integer.MAX_VALUE)
        val groupsObservable = VkGroupsRequest.load(Integer.MAX_VALUE)

        // Friends and groups are matched locally and zipped into one list. An error from either
        // side yields an empty list instead, so the final zipWith still gets a value.
        val profilesObservable = Observable.zip(
                VkApiSearch.searchProfiles(friendsObservable, searchQuery, 4),
                VkApiSearch.searchProfiles(groupsObservable, searchQuery, 4),
                BiFunction { friends: List<Profile>, groups: List<Profile> ->
                    val searchList = ArrayList<AbsAudiosSearchCategory<*, *>>()
                    // Empty inputs are skipped, so no empty category appears. The boolean from
                    // removeExtraItem becomes the category's hasExtraItem flag. Unlike the global
                    // groups and users categories, these states carry the previous fragment and
                    // filter.
                    fun addProfiles(profiles: List<Profile>, stateId: Int, title: String) {
                        if (profiles.isNotEmpty()) {
                            val hasExtraItem = removeExtraItem(profiles)
                            val state = VkState(stateId, search = searchQuery, previousFragment = previousFragmentInSearch, previousFilter = previousFilter)
                            val category = VkProfilesCategory(title, LocalTrackList(profiles), hasExtraItem, state)
                            searchList.add(category)
                        }
                    }

                    addProfiles(friends, VkStateType.friendsId(), ResourceUtils.getString2(R.string.vk_my_friends))
                    addProfiles(groups, VkStateType.groupsId(), ResourceUtils.getString2(R.string.vk_my_groups))
                    searchList

                }).onErrorResumeNext(Function { _: Throwable -> Observable.just(CollectionUtils.toArrayList(emptyList<AbsAudiosSearchCategory<*, *>>())) }) // если с произошла ошибка, то просто убираем результаты

        // Reuses the stored track list when present; otherwise it fetches the list with the
        // current access token and stores each emitted list.
        val allMyMusic = if (savedAudios != null) Observable.just(savedAudios!!) else
            VkSocialApi.getMyAudios(VkAuth.get().accessToken()).doOnNext(Consumer { setSavedAudios(it) })
        // Cached because it can be subscribed more than once, for example when a later error
        // fallback resubscribes to myMusicJoined, which runs this flatMap again.
        val allMyMusicObservable = VkApiSearch.searchAudios(allMyMusic, searchQuery, 3).cache()

        val myMusicJoined = savedObservable.joinWithChangeList(allMyMusicObservable, { list: List<VkAudio>, savedSearchList: ArrayList<AbsAudiosSearchCategory<*, *>> ->
            if (!savedSearchList.any { it.state.id == VkStateType.myMusicId() }) {
                val category = savedSearchList.firstOrNull { it.state.id == VkStateType.savedId() }
                val savedPlaylist = category?.data as AudioPlaylist<VkAudio>?

                if (savedPlaylist != null) {
                    (list as MutableCollection<VkAudio>).removeAll(savedPlaylist.items)
                }

                if (list.isNotEmpty()) {
                    val state = VkState(VkStateType.myMusicId(), search = searchQuery, previousFragment = previousFragmentInSearch, previousFilter = previousFilter)
                    val hasExtraItems = removeExtraItem(list)
                    val localCategory = LocalAudioCategory(ResourceUtils.getString2(R.string.My_music), VkAudioPlaylist(state, list), hasExtraItems, state)
                    savedSearchList.add(localCategory)
                }
            }
        })


        // The global search result is applied next. If that request fails and the list already has
        // categories, the list without global results is emitted instead.
        val allCategoryList = myMusicJoined
                .joinWithChangeList(VkSocialApi.search(searchQuery), { result: VkSearchResult, searchList: ArrayList<AbsAudiosSearchCategory<*, *>> ->

                    val category = searchList.firstOrNull { it.state.id == VkStateType.myMusicId() }
                    val myMusicPlaylist = category?.data as AudioPlaylist<VkAudio>?

                    if (myMusicPlaylist != null) {
                        // Tracks already listed in the my-music category's playlist are dropped from
                        // the global results. Nothing is dropped if the list is empty.
                        result.audios.removeAll(myMusicPlaylist.items)
                    }

                    // Global tracks are shown only when the plugin flag is on. At most 3 tracks
                    // are kept, and hasExtraItems is true once there are 3 or more: 5 results give
                    // a 3-item playlist flagged true, and 2 results give both items flagged false.
                    if (VkPluginConstants.isVkPluginEnabled && result.audios.isNotEmpty()) {
                        val state = VkState(VkStateType.globalTracksId(), search = searchQuery, previousFragment = previousFragmentInSearch,
                                previousFilter = previousFilter)
                        val hasExtraItems = result.audios.size >= 3
                        val playlist = VkAudioPlaylist(state, if (hasExtraItems)
                            result.audios.subList(0, 3) else result.audios)
                        val category = LocalAudioCategory(ResourceUtils.getString2(R.string.tracks),
                                playlist, hasExtraItems, state)
                        searchList.add(category)
                    }

                    if (result.groups.isNotEmpty()) {
                        // The groups and users states hold only the query, with no previous
                        // fragment or filter; both get the same first-3 cut as global tracks.
                        val state = VkState(VkStateType.groupsSearchId(), search = searchQuery)
                        val hasExtraItems = result.groups.size >= 3
                        val category = VkProfilesCategory(ResourceUtils.getString2(R.string.Groups), LocalTrackList(if (hasExtraItems)
                            result.groups.subList(0, 3) else result.groups), hasExtraItems, state)
                        searchList.add(category)
                    }

                    if (result.users.isNotEmpty()) {
                        val state = VkState(VkStateType.usersId(), search = searchQuery)
                        val hasExtraItems = result.users.size >= 3
                        val category = VkProfilesCategory(ResourceUtils.getString2(R.string.vk_search_users), LocalTrackList(if (hasExtraItems)
                            result.users.subList(0, 3) else result.users), hasExtraItems, state)
                        searchList.add(category)
                    }
                })
                .zipWith(profilesObservable, BiFunction { x, y ->
                    y.forEach {
                        // категория, соответствующая текущему состоянию, отображается первой
                        when {
                            // A profile category whose state id equals the current state's id is
                            // inserted at index 0, so it is shown first; the others are appended
                            // in order.
                            currentState().id == it.state.id -> x.add(0, it)
                            else -> x.add(it)
                        }
                    }
                    x
                })

        // Subscribers first get the saved-only list as soon as it is built, then the complete
        // list. If the full chain fails, the error arrives after that first emission.
        return Observable.concat(savedObservable, allCategoryList)
    }

    // к каждому списку применяет changeListBlock со значением secondObservable;
    // если список не пуст, то при ошибке второго observable отдаётся исходный
    private fun <T> Observable<ArrayList<AbsAudiosSearchCategory<*, *>>>.joinWithChangeList(secondObservable: Observable<T>, changeListBlock: (T, ArrayList<AbsAudiosSearchCategory<*, *>>) -> Unit): Observable<ArrayList<AbsAudiosSearchCategory<*, *>>> {
        // Each source list is passed to changeListBlock along with every value of
        // secondObservable, and the same instance is re-emitted after the change.
        return flatMap(Function { savedSearchList: ArrayList<AbsAudiosSearchCategory<*, *>> ->
            val observableMapped = secondObservable.map(Function { value: T ->
                changeListBlock(value, savedSearchList)
                savedSearchList
            })

            if (savedSearchList.isNotEmpty()) {
                // Inside the lambda, this is the receiver observable, so the fallback resubscribes
                // to it and re-emits its list without this step's additions. An empty list lets
                // the error through instead.
                observableMapped.onErrorResumeNext(Function { _: Throwable -> this })
            } else {
                observableMapped
            }
        })
    }

    private fun buildSavedCategories(query: String, previousFragment: String, previousFiler: String?): ArrayList<AbsAudiosSearchCategory<*, *>> {
        val list = ArrayList<AbsAudiosSearchCategory<*, *>>()
        // Up to 4 saved tracks matching the query are read. An empty result leaves the list empty,
        // and concat still emits that empty list first.
        val savedAudios = VkHelpers.helper.getSavedAudios(query, 4)
        if (savedAudios.isNotEmpty()) {
            val hasExtraItem = removeExtraItem(savedAudios)
            val state = VkState(VkStateType.savedId(), search = query, previousFragment = previousFragment, previousFilter = previousFiler)
            val localCategory = LocalAudioCategory(ResourceUtils.getString2(R.string.saved), VkAudioPlaylist(state, savedAudios), hasExtraItem, state)
            list.add(localCategory)
        }
        return list
    }
}
