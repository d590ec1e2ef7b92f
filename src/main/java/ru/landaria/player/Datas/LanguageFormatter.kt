package ru.landaria.player.Datas

/**
 * Picks the language a localized resource is read in: the player's language when the resource has
 * it, otherwise English, otherwise its first language.
 */
object LanguageFormatter {
    @JvmStatic
    fun format(playerLang: String, langs: List<String>): String = when {
        langs.contains(playerLang) || langs.isEmpty() -> playerLang
        langs.contains("en") -> "en"
        else -> langs[0]
    }
}
