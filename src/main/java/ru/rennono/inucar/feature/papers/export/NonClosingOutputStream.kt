package ru.rennono.inucar.feature.papers.export

import java.io.BufferedOutputStream
import java.io.FilterOutputStream

/** Обёртка, которая не закрывает [BufferedOutputStream] при закрытии потока Base64.getEncoder().wrap. */
internal class NonClosingOutputStream(stream: BufferedOutputStream) : FilterOutputStream(stream) {
    /**
     * Forwards the whole range in one call instead of one byte at a time.
     */
    override fun write(bytes: ByteArray, offset: Int, length: Int) = out.write(bytes, offset, length)
    /**
     * The sink is closed by its own use block.
     */
    override fun close() = Unit
}
