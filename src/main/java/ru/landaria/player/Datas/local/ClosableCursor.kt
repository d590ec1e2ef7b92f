package ru.landaria.player.Datas.local

/**
 * A cursor over items of type T that CursorViewModel closes when it is cleared.
 */
interface ClosableCursor<T> {
    fun close()
}
