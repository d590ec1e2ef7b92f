/*
 * Wraps text in square brackets, replacing any brackets inside with the given substitutes.
 */
package ru.landaria.player.Helpers

class BracketEscaper(private val braceFront: String, private val braceBack: String) : (String) -> String {

    override fun invoke(p1: String): String {
        return '['.toString() + p1.replace("[", braceFront).replace("]", braceBack) + ']'
    }
}
