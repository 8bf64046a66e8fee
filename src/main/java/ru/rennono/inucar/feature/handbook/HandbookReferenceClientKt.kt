package ru.rennono.inucar.feature.handbook

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/** Читает поток целиком, но не больше [maxBytes] байт; при превышении бросает IllegalArgumentException. */
@Throws(IOException::class)
fun InputStream.readBounded(maxBytes: Int): ByteArray {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(chunk)
        if (read < 0) return buffer.toByteArray()
        // Checked before writing, so the buffer never exceeds maxBytes. For example, maxBytes 10,
        // buffered 8, read 3 fails, while exactly 10 bytes pass.
        require(read <= maxBytes - buffer.size())
        buffer.write(chunk, 0, read)
    }
}
