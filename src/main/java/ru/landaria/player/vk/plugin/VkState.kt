/*
 * Describes which VK audio list the player is showing, adding an id, a second id, a previous title
 * and a read-only flag to the shared AbsState fields. A state can be built directly, restored from
 * SharedPreferences, or read from a Parcel, and saveTo and writeToParcel write the same extra
 * fields in the order those constructors read them back. Every per-type decision (which fields
 * reset, which icon and name to show, whether the list is saveable, reorderable or shuffle-like)
 * compares type against VkStateType constants. Tracks load through getTracksByItem and
 * TracksMapper, while saving and clearing cached tracks run as Completables on the VK database
 * scheduler.
 */
package ru.landaria.player.vk.plugin

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import ru.landaria.player.App
import ru.landaria.player.Datas.AbsAudios
import ru.landaria.player.Datas.main.AudioPlaylist
import ru.landaria.player.Datas.states.AbsState
import ru.landaria.player.Fragments.AbsTracksFragment
import ru.landaria.player.Helpers.actioncontroller.ActionController
import ru.landaria.player.R
import ru.landaria.player.utils.ResourceUtils
import ru.landaria.player.Utils.async
import ru.landaria.player.vk.api.model.VkAudio
import ru.landaria.player.vk.data.VkAuth
import ru.landaria.player.vk.helpers.MultipleActionVkController
import ru.landaria.player.vk.helpers.VkHelpers
import ru.landaria.player.vk.helpers.VkUtils

class VkState: AbsState<VkAudios> {
    /**
     * Main id of the list; 0 means none, and for myMusic, playlists, myAlbums and userAudios
     * ownerId then uses the logged-in user's id instead.
     */
    var id:Long = 0
    /**
     * Second id, writable only inside this class; it is stored under id2Key and zeroed by
     * resetFilters for page, friend, group and search types.
     */
    var secondId:Long = 0
        private set
    /**
     * Previous title kept with the state; it takes part in equals and hashCode and is cleared by
     * every resetFilters branch except the albums and playlistsExtra branch.
     */
    var prevTitle:String? = null
    /**
     * Writable only inside this class: it is set by the constructors and cleared by resetFilters.
     */
    var readOnly = false
        private set

    /**
     * Every optional argument defaults to 0, null or false, and sorting always starts at
     * VkSorting.defaultSort.
     */
    constructor(type:Int, title:String? = null, filter:String? = null,
                id:Long = 0, secondId:Long = 0, prevTitle:String? = null,
                readOnly:Boolean = false,
                previousFragmentInSearch:String? = null,
                prevFilter:String? = null): super(type, VkSorting.defaultSort, title, filter, previousFragmentInSearch, prevFilter) {
        this.id = id
        this.secondId = secondId
        this.prevTitle = prevTitle
        this.readOnly = readOnly
    }

    /**
     * Restores a state written by saveTo. A missing type key falls back to myMusic and missing ids
     * fall back to 0. Sorting is not stored, so it restarts at the default.
     */
    constructor(pref: SharedPreferences): super(pref.getInt(itemKey, VkStateType.myMusic),
            VkSorting.defaultSort,
            pref.getString(titleKey, null),
            pref.getString(searchKey, null),
            pref.getString(prevFragmentKey, null),
            pref.getString(prevFilterKey, null)) {
            this.id = pref.getLong(idKey, 0)
            this.secondId = pref.getLong(id2Key, 0)
            this.prevTitle = pref.getString(prevTitleKey, null)
            this.readOnly = pref.getBoolean(readOnlyKey, false)
    }

    /**
     * Reads the extra fields after the superclass's own fields, in the same order writeToParcel
     * writes them; readOnly comes back from a single byte, where 1 means true.
     */
    protected constructor(parcel: Parcel): super(parcel) {
        this.id = parcel.readLong()
        this.secondId = parcel.readLong()
        this.prevTitle = parcel.readString()
        this.readOnly = parcel.readByte() == 1.toByte()
    }

    // Own lists opened without an explicit id belong to the logged-in user
    val ownerId: Long
        get() = if ((type == VkStateType.myMusic ||
                type == VkStateType.playlists ||
                type == VkStateType.myAlbums ||
                type == VkStateType.userAudios) && id == 0L) VkAuth.instance.userId else id

    /**
     * Builds a new VkAudios wrapper around the helper's current audios on every read.
     */
    override val tracks: VkAudios
            get() = VkAudios(this, VkHelpers.instance.currentAudios())

    /**
     * Only user audio list types load cached tracks; any other type gets an empty list in the
     * wrapper.
     */
    override val tracksOrCached: VkAudios
            get() = VkAudios(this, if (isUserAudioList()) cachedTracks(this) else ArrayList())

    /**
     * Shared test behind tracksOrCached, isSaveable and isReorderable.
     */
    fun isUserAudioList(): Boolean = type == VkStateType.saved ||
            type == VkStateType.userAudios ||
            type == VkStateType.friendPage ||
            type == VkStateType.groupAudios

    /**
     * clone goes through copy, which casts the superclass copy to VkState, so a ClassCastException
     * follows if the superclass copy is of another class.
     */
    public override fun clone(): Any = copy()

    override fun copy() = super.copy() as VkState

    /**
     * Clears navigation fields according to type. Types not named in any branch, such as popular,
     * friendsAll and groupsAll, are left unchanged.
     */
    fun resetFilters() {
        when {
            type == VkStateType.userAudios ||
                    type == VkStateType.myAlbums ||
                    type == VkStateType.saved ||
                    type == VkStateType.myMusic ||
                    type == VkStateType.recommended ||
                    type == VkStateType.playlists ||
                    type == VkStateType.news -> {
                // With id back at 0, ownerId falls back to the logged-in user again for the
                // own-list types that ownerId checks.
                id = 0
                this.searchText = null
                prevTitle = null
                readOnly = false
                this.filter = null
                this.previousFragmentInSearch = null
            }

            type == VkStateType.groupPage ||
                    type == VkStateType.friends ||
                    type == VkStateType.friendAlbums ||
                    type == VkStateType.groups -> {
                // id is kept here; only the second id, the previous title and the read-only flag
                // are cleared.
                secondId = 0
                prevTitle = null
                readOnly = false
            }
            type == VkStateType.search ||
                    type == VkStateType.searchAll -> {
                // Search types clear both ids and the search text but keep filter.
                id = 0
                secondId = 0

                this.searchText = null
                prevTitle = null
                readOnly = false
            }
            // Album and extra playlist lists keep every field.
            type == VkStateType.albums || type == VkStateType.playlistsExtra -> {
            }
            type == VkStateType.groupAudios ||
            type == VkStateType.friendPage -> {
                secondId = 0
                prevTitle = null
                readOnly = false
            }
        }
    }

    /**
     * Empty track list bound to this state.
     */
    override fun createEmptyAudios() = VkAudios(this, ArrayList())

    override fun getEmptyText(): String {
        return App.context.getString(R.string.nothing_found_pull)
    }

    override val isSaveable: Boolean
        get() = isUserAudioList()

    /**
     * Loads the list for this state's type and wraps each emitted list in a VkAudios bound to this
     * state through TracksMapper.
     */
    override fun getAudiosObservable(): io.reactivex.Observable<AbsAudios<*>> = getTracksByItem(this).map(TracksMapper(this))

    /**
     * Yields a theme attribute rather than a drawable id. Any type outside the groups below throws
     * IllegalArgumentException, so a new type must be added here.
     */
    override val menuIcon: Int
        get() {
            when {
                type == VkStateType.userAudios ||
                        type == VkStateType.myAlbums ||
                        type == VkStateType.myMusic -> return R.attr.menu_ic_music
                type == VkStateType.playlists ||
                        type == VkStateType.playlistsExtra ||
                        type == VkStateType.albums -> return R.attr.menu_ic_playlist
                type == VkStateType.friendsAll ||
                        type == VkStateType.friends ||
                        type == VkStateType.friendPage ||
                        type == VkStateType.friendAlbums -> return R.attr.menu_ic_friend
                type == VkStateType.groupsAll ||
                        type == VkStateType.groupAudios ||
                        type == VkStateType.groupPage ||
                        type == VkStateType.groups -> return R.attr.menu_ic_group
                type == VkStateType.recommended -> return R.attr.menu_ic_recommended
                type == VkStateType.search ||
                        type == VkStateType.searchAll -> return R.attr.menu_ic_search
                type == VkStateType.saved -> return R.attr.menu_ic_saved
                type == VkStateType.popular -> return R.attr.menu_ic_popular
                type == VkStateType.news -> return R.attr.menu_ic_news
            }

            throw IllegalArgumentException("Unknown ItemList")
        }

    /**
     * Bitrate search applies only to the two search types and follows the searchbitrate
     * preference, which is on by default.
     */
    override fun getHasSearchBitrate() = (type == VkStateType.searchAll || type == VkStateType.search)
            && App.preferences.getBoolean("searchbitrate", true)

    /**
     * Built-in list types get fixed localized names, and searchAll shares the My music label.
     * Every other type, such as friend or group pages, falls through to the stored title.
     */
    override fun getName(): String {
        if (type == VkStateType.myMusic ||
                type == VkStateType.userAudios ||
                type == VkStateType.myAlbums ||
                type == VkStateType.searchAll) {
            return ResourceUtils.getString2(R.string.My_music)
        } else if (type == VkStateType.saved) {
            return ResourceUtils.getString2(R.string.saved)
        } else if (type == VkStateType.recommended) {
            return ResourceUtils.getString2(R.string.recommended)
        } else if (type == VkStateType.search) {
            return ResourceUtils.getString2(R.string.search)
        } else if (type == VkStateType.popular) {
            return ResourceUtils.getString2(R.string.popular)
        } else if (type == VkStateType.news) {
            return ResourceUtils.getString2(R.string.news)
        } else if (type == VkStateType.playlists ||
                type == VkStateType.albums ||
                type == VkStateType.playlistsExtra) {
            return ResourceUtils.getString2(R.string.Playlists)
        }
        return title
    }

    override val isReorderable: Boolean
        get() = isUserAudioList()

    /**
     * The search and friendsAll types show the current filter text as their title; every other
     * type shows the stored title.
     */
    override fun getDisplayTitle(): String {
        when {
            type == VkStateType.search -> return filter
            type == VkStateType.friendsAll -> return filter
            else -> return super.title
        }
    }

    /**
     * Each call creates a new MultipleActionVkController for the given fragment.
     */
    override fun createFragmentActionController(fragment: AbsTracksFragment): ActionController {
        return MultipleActionVkController(fragment)
    }

    override fun toString(): String {
        return "VkStateData{" +
                "id='" + id + '\''.toString() +
                ", secondId='" + secondId + '\''.toString() +
                ", prevTitle='" + prevTitle + '\''.toString() +
                ", readOnly=" + readOnly +
                "} " + super.toString()
    }

    /**
     * No file descriptors are written to the parcel, so the content flags are 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Superclass fields are written first, then id, secondId, prevTitle and readOnly as a byte.
     * The Parcel constructor reads in this same order, so a new field must be added at the same
     * position in both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.apply {
            writeLong(id)
            writeLong(secondId)
            writeString(prevTitle)
            writeByte((if (readOnly) 1 else 0).toByte())
        }
    }

    /**
     * Writes every field that the SharedPreferences constructor reads, apart from sorting. Both
     * sides use the companion keys, so renaming a key means values saved under the old key are no
     * longer found.
     */
    override fun saveTo(editor: SharedPreferences.Editor) {
        editor.putString(titleKey, title).putInt(itemKey, type)
                .putString(searchKey, filter)
                .putString(prevTitleKey, prevTitle)
                .putLong(id2Key, secondId)
                .putLong(idKey, id)
                .putBoolean(readOnlyKey, readOnly)
                .putString(prevFragmentKey, previousFragmentInSearch)
                .putString(prevFilterKey, previousFilter)
    }

    /**
     * The save runs on vkDbScheduler and the method returns true at once, without waiting for the
     * write.
     */
    override fun saveAudios(audios: AudioPlaylist): Boolean {
        Completable.fromAction(VkState.SaveAudiosAction(audios))
                .async(subscribeOn = VkUtils.vkDbScheduler)
                .subscribe()
        return true
    }

    /**
     * Clears the helper's table on the same vkDbScheduler as saveAudios, also without waiting for
     * completion.
     */
    override fun clearTracks() {
        Completable.fromAction(VkState.ClearTableAction)
                .async(subscribeOn = VkUtils.vkDbScheduler)
                .subscribe()
    }

    /**
     * True for userAudios, myMusic, friendPage, groupAudios and saved; playlist, search and
     * recommended types return false.
     */
    override fun isShuffleLike(): Boolean {
        return type == VkStateType.userAudios ||
                type == VkStateType.myMusic ||
                type == VkStateType.friendPage ||
                type == VkStateType.groupAudios ||
                type == VkStateType.saved
    }

    /**
     * Requires the exact same class, superclass equality and equal values for the four extra
     * fields. hashCode folds in the same fields, so the two must change together.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as VkState

        if (id != other.id) return false
        if (secondId != other.secondId) return false
        if (prevTitle != other.prevTitle) return false
        if (readOnly != other.readOnly) return false

        return true
    }

    /**
     * Starts from the superclass hash and applies the usual multiply-by-31 step for each field
     * that equals compares.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + secondId.hashCode()
        result = 31 * result + (prevTitle?.hashCode() ?: 0)
        result = 31 * result + readOnly.hashCode()
        return result
    }

    /**
     * All keys share the state.vk5 prefix; id2Key is built as idKey plus "2", giving
     * "state.vk5.id2".
     */
    companion object {
        /**
         * Parcelable requires this field; JvmField exposes it as a static field that Android looks
         * up by reflection.
         */
        @JvmField val CREATOR: Parcelable.Creator<VkState> = object : Parcelable.Creator<VkState> {
            override fun createFromParcel(source: Parcel): VkState = VkState(source)
            override fun newArray(size: Int): Array<VkState?> = arrayOfNulls(size)

        }
        val titleKey = "state.vk5.title"
        val itemKey = "state.vk5.item"
        val searchKey = "state.vk5.search"
        val prevFragmentKey = "state.vk5.prev_fragment"
        val prevFilterKey = "state.vk5.prev_filter"
        val idKey = "state.vk5.id"
        val id2Key = idKey + "2"
        val prevTitleKey = "state.vk5.prev_title"
        val readOnlyKey = "state.vk5.read_only"
    }

    /**
     * Runs on the database scheduler. The cast requires the playlist to be a VkAudios, otherwise a
     * ClassCastException is raised inside the Completable.
     */
    private class SaveAudiosAction(private val audios: AudioPlaylist) : Action {
        override fun run() {
            VkHelpers.instance.saveAudios((audios as VkAudios).audioList, true)
        }
    }
    /**
     * Holds no state, so a single object serves every clearTracks call.
     */
    private object ClearTableAction : Action {
        override fun run() {
            VkHelpers.instance.clearTable()
        }
    }
    /**
     * Rx mapping step used by getAudiosObservable to wrap each loaded list together with the
     * owning state.
     */
    private class TracksMapper(private val state: VkState) : Function<List<VkAudio>, AbsAudios<*>> {
        override fun apply(it: List<VkAudio>) = VkAudios(state, it)
    }
}
