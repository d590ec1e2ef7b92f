/*
 * Recreates a table under its own name: it renames the table with the postfix added, copies its
 * rows into a new table, then drops the renamed one. With postfix _old, [t] becomes [t_old].
 */
package ru.landaria.player.Helpers

import android.database.sqlite.SQLiteDatabase

class TableRenamer(private val tempPostfix: String) : (SQLiteDatabase, String) -> Unit {

    override fun invoke(p1: SQLiteDatabase, p2: String) {
        val newTmpName = if (p2.endsWith("]")) p2.substring(0, p2.length - 1) + tempPostfix + "]"
        else p2 + tempPostfix
        p1.execSQL("ALTER TABLE $p2 RENAME TO $newTmpName")
        p1.execSQL("create table $p2 as select * from $newTmpName")
        p1.execSQL("drop table $newTmpName")
    }
}
