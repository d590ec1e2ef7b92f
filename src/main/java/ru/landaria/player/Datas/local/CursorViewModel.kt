/*
 * Closes the held cursor, if any, when the ViewModel is cleared.
 */
package ru.landaria.player.Datas.local

import ru.landaria.player.Datas.DataViewModel

class CursorViewModel: DataViewModel<ClosableCursor<*>>() {
  override fun onCleared() {
    super.onCleared()
    data?.close()
  }
}
