/*
 * Supplies an output stream for a writable file, opened with false passed to outputStream.
 */
package ru.landaria.player.Tasks

import java.io.OutputStream

import ru.landaria.player.Datas.WritableFile

internal class AlbumArtGetterDownloadImage1(private val f: WritableFile) : (() -> OutputStream) {
    override fun invoke() = f.outputStream(false)
}
