/*
 * A closeable source of page text by index. The overload that takes checkActive runs the check
 * once before reading, so a check that throws stops the read.
 */
package ru.rennono.inucar.feature.studiowork

internal interface StudioPdfTextReader : AutoCloseable {
    val pageCount: Int
    fun pageText(index: Int): String
    fun pageText(index: Int, checkActive: () -> Unit): String {
        checkActive()
        return pageText(index)
    }
}
