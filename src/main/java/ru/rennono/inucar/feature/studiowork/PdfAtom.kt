/*
 * Single PDF token kept as text and written back unchanged.
 */
package ru.rennono.inucar.feature.studiowork

internal data class PdfAtom(val token: String) : PdfValue {
    override fun pdf(): String = token
}
