/*
 * Parses a response string with a JsonParsers parser built from the class and a copy of the path,
 * and throws if the parse gives null.
 */
package ru.landaria.player.vk.api

import java.util.Arrays

internal class ParseUtilsWrappedParser1(private val clazz: Class<*>, private val path: Array<String>) :
        (String) -> Any {
    override fun invoke(result: String): Any {
        val parser = JsonParsers.parser(clazz, *Arrays.copyOf(path, path.size))
        return parser.parse(result) ?: throw NullPointerException("result is null")
    }
}
