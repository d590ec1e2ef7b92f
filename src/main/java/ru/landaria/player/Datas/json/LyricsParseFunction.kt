/*
 * Wraps LyricsParser.parseLyrics as a one-argument Kotlin function bound to a given parser. invoke
 * casts the stored receiver back to LyricsParser and calls parseLyrics, while name, owner and
 * signature supply the reflection details of that method.
 */
package ru.landaria.player.Datas.json

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import org.json.JSONObject

internal class LyricsParseFunction(lyricsParser: LyricsParser) : (JSONObject) -> LyricsData,
        FunctionReference(1, lyricsParser) {
    override val name: String
        get() = "parseLyrics"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(LyricsParser::class.java)
    }

    override fun getSignature(): String {
        return "parseLyrics(Lorg/json/JSONObject;)Lru/landaria/player/Datas/json/LyricsData;"
    }

    override fun invoke(p1: JSONObject): LyricsData {
        return (receiver as LyricsParser).parseLyrics(p1)
    }
}
