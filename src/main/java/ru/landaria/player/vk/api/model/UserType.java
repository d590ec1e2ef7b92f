/*
 * Enumerates two account kinds, ok and vk, read from JSON by their @Json names. Each kind carries
 * a flag for sharing to messages and the Android string resource ids for its share, wall and group
 * texts. Only vk allows sharing to messages.
 */
package ru.landaria.player.vk.api.model;

import com.squareup.moshi.Json;

import ru.landaria.player.R;

public enum UserType {
    @Json(name = "ok")
    ok(false, R.string.share_title_ok, R.string.share_to_wall_ok, R.string.group_music_empty_ok, R.string.group_music_empty_ok_wall, R.string.groups_ok_wall_empty_hint, R.string.there_is_no_groups_ok, R.string.groups_ok),
    @Json(name = "vk")
    vk(true, R.string.share_title_vk, R.string.share_to_wall_vk, R.string.group_music_empty_vk, R.string.group_music_empty_vk_wall, R.string.groups_wall_empty_hint, R.string.there_is_no_groups_vk, R.string.groups_vk);
    /**
     * Each int field below holds an R.string resource id, not text, and must be resolved through
     * Android resources before it is shown.
     */
    private final boolean sharingToMessageAllowed;
    private final int sharePostTitle;
    private final int shareToWallText;
    private final int groupMusicEmptyHint;
    private final int groupMusicEmptyWallHint;
    private final int groupsEmptyHint;
    private final int groupsFilterHint;
    private final int groupsTitle;

    /**
     * The arguments are positional, so each constant's values must stay in this order: flag, share
     * title, wall text, the two group-music empty hints, groups empty hint, groups filter hint,
     * groups title.
     */
    UserType(boolean sharingToMessageAllowed, int sharePostTitle, int shareToWallText, int groupMusicEmptyHint, int groupMusicEmptyWallHint, int groupsEmptyHint, int groupsFilterHint, int groupsTitle) {
        this.sharingToMessageAllowed = sharingToMessageAllowed;
        this.sharePostTitle = sharePostTitle;
        this.shareToWallText = shareToWallText;
        this.groupMusicEmptyHint = groupMusicEmptyHint;
        this.groupMusicEmptyWallHint = groupMusicEmptyWallHint;
        this.groupsEmptyHint = groupsEmptyHint;
        this.groupsFilterHint = groupsFilterHint;
        this.groupsTitle = groupsTitle;
    }
}
