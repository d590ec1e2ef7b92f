package ru.landaria.player.vk.api

import java.io.InputStream
import java.io.OutputStream

/** Reads the whole stream as UTF-8 and closes it. */
fun InputStream.readString(): String = use { it.readBytes().toString(Charsets.UTF_8) }

/** Writes the string as UTF-8 and closes the stream. */
fun OutputStream.write(value: String) = use { it.write(value.toByteArray(Charsets.UTF_8)) }
