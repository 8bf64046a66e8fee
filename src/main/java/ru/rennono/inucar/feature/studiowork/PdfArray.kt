/*
 * PDF array of values, written back as space-separated items inside brackets.
 */
package ru.rennono.inucar.feature.studiowork

internal data class PdfArray(val values: List<PdfValue>) : PdfValue {
    override fun pdf(): String = values.joinToString(prefix = "[", postfix = "]", separator = " ") { it.pdf() }
}
