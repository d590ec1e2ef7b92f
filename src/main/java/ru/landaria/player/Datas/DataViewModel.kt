/*
 * A ViewModel that holds one nullable value of any type.
 */
package ru.landaria.player.Datas

import android.arch.lifecycle.ViewModel

open class DataViewModel<DATA>: ViewModel() {
    var data: DATA? = null
}
