/*
 * Adapts an object parser into an element parser for a JSON array: it reads the object at the
 * given index and parses it.
 */
package ru.landaria.player.vk.api

import org.json.JSONArray
import org.json.JSONObject

internal class ParseUtilsParseList1(private val parse: (JSONObject) -> Any?) : (JSONArray, Int) -> Any? {
    override fun invoke(arr: JSONArray, index: Int): Any? {
        val res = arr.getJSONObject(index)
        return parse(res)
    }
}
