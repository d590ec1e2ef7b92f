/*
 * Repeat modes of the player and how a tap cycles through them. The upper bound of the cycle
 * depends on the list that PlayingService.state currently plays.
 */
package ru.landaria.player.Datas.enums;

import ru.landaria.player.Services.PlayingService;

public enum Loop {
    No,
    List,
    Track,
    NextStop,
    Next;

    public static Loop defaultLoop() {
        return List;
    }

    public static Loop ofIndex(int index) {
        return values()[index];
    }

    /**
     * Get default loop for player. If current state list can be looped
     * loop mode will be {@link #Next}, else {@link #Track}
     */
    public static Loop defaultForPlayer() {
        return canLoopNext() ? Next : Track;
    }

    public static Loop getNext() {
        return Next;
    }

    public boolean isNextMode() {
        return this == NextStop || this == Next;
    }

    public static int getModeCount() {
        return 3;
    }

    public boolean isEnabled() {
        return this != No;
    }

    public static boolean canLoopNext() {
        ItemList list = PlayingService.state.list;
        // Only phone-section lists other than AllTracks allow the next modes.
        return list.section == ListSection.PHONE && list != ItemList.AllTracks;
    }

    public Loop next() {
        return cycle(defaultForPlayer());
    }

    public Loop cycle(Loop max) {
        int ord = ordinal();
        // Wraps to No once max is reached. For example, with max Track (ordinal 2), Track goes to
        // No. With max Next (ordinal 4), Track goes to NextStop.
        return ofIndex(ord >= max.ordinal() ? 0 : ord + 1);
    }
}
