/*
 * Loads a logo fully into memory, accepting it only when its leading bytes match the png or jpeg
 * signature checked here and its length stays within STUDIO_LOGO_MAX_BYTES, and otherwise throws
 * StudioLogoException.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Лимит размера логотипа в байтах (15 МБ). */
const val STUDIO_LOGO_MAX_BYTES = (15 * 1024 * 1024).toInt()

/**
 * Читает логотип из потока под лимит [STUDIO_LOGO_MAX_BYTES], выводя тип по сигнатуре файла.
 */
internal fun studioReadLogo(stream: InputStream): StudioLogo {
    val header = ByteArray(4)
    var read = 0
    // A read may return fewer bytes than asked for, so loop until four arrive or the stream ends.
    while (read < 4) {
        val n = stream.read(header, read, 4 - read)
        if (n < 0) break
        read += n
    }
    val png = read == 4 && header.contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47))
    val jpeg = !png && read >= 3 &&
        header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte() && header[2] == 0xFF.toByte()
    if (!png && !jpeg) {
        throw StudioLogoException(StudioLogoProblem.type)
    }
    val out = ByteArrayOutputStream()
    out.write(header, 0, read)
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val n = stream.read(buffer)
        if (n < 0) break
        read += n
        // read already includes the header bytes, so the limit applies to the whole file, and
        // going over it stops reading at once.
        if (read > STUDIO_LOGO_MAX_BYTES) {
            throw StudioLogoException(StudioLogoProblem.tooLarge)
        }
        out.write(buffer, 0, n)
    }
    return StudioLogo(out.toByteArray(), if (png) StudioLogoType.png else StudioLogoType.jpeg)
}
