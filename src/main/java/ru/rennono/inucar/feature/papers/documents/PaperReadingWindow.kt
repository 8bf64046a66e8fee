/*
 * Window brightness and keep-screen-on; forReading forces full brightness and screen-on when
 * active, else keeps these.
 */
package ru.rennono.inucar.feature.papers.documents

data class PaperReadingWindow(
    val brightness: Float,
    val keepScreenOn: Boolean,
) {
    fun forReading(active: Boolean): PaperReadingWindow {
        return if (active) PaperReadingWindow(1f, true) else this
    }
}
