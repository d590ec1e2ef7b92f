/*
 * Holds a user or group profile, annotated for Moshi by JSON field name and also filled by the
 * positional parsers in this package. It appears as a list item that can never be selected. Sex is
 * derived from the stored flag on each read, groups and users get different empty icons, and
 * applyState copies the name and id into a VkState.
 */
package ru.landaria.player.vk.api.model

import com.squareup.moshi.Json
import io.reactivex.Observable
import java.io.Serializable
import ru.landaria.player.Datas.ListItemData
import ru.landaria.player.Datas.states.AbsState
import ru.landaria.player.R
import ru.landaria.player.vk.plugin.VkState

/**
 * Профиль
 */
class Profile constructor(
        @field:Json(name = "photo100") val avatarUrl: String? = null,
        @field:Json(name = "description") val description: String? = null,
        @field:Json(name = "is_group") private val isGroup: Boolean = false,
        @field:Json(name = "id") val id: Long,

        @field:Json(name = "name") val name: String? = null,
        @field:Json(name = "link") private val profileLink: String? = null,
        @field:Json(name = "sex") private val sexFlag: Int = 0)
    : ListItemData(), Serializable {


     val sex: Sex
        get() = Sex.fromInt(this.sexFlag)

    override val listIcon: Int
        get() = if (isGroup) R.attr.list_icon_group_empty else R.attr.list_icon_friend_empty

    override fun getTitle(): String? {
        return name
    }

    override fun getAvatarObservable(): Observable<String> {
        // Always emits exactly one item, even when there is no avatar URL.
        return Observable.just(avatarUrl ?: "")
    }

    override fun getSubtitle(): String? {
        return description
    }

    override fun toString(): String {
        return name + " - " + sex.name
    }

    override fun applyState(originalState: AbsState<*>) {
        // The cast throws ClassCastException for any state that is not a VkState.
        val state = originalState as VkState
        state.title = name
        state.id = id
    }

    override fun isSelectable(): Boolean {
        return false
    }

     companion object {
        private val serialVersionUID = 1L
    }
}
