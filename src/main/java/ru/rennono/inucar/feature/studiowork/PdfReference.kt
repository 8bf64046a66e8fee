/*
 * Names an indirect object by number and generation, written as "id generation R".
 */
package ru.rennono.inucar.feature.studiowork

internal data class PdfReference(val id: Int, val generation: Int) : PdfValue {
    override fun pdf(): String = "$id $generation R"
}
