/*
 * Wraps the held byte array in an ExportImage each time run is called.
 */
package ru.rennono.inucar.feature.tryon

internal class ExportImageBuilder(
    private val bytes: ByteArray,
) {
    fun run() = ExportImage(bytes)
}
