/*
 * Immutable PDF dictionary, written in map order as << /Key value >>; with returns a copy in which
 * updated keys replace existing ones.
 */
package ru.rennono.inucar.feature.studiowork

internal data class PdfDictionary(val values: Map<String, PdfValue>) : PdfValue {
    operator fun get(key: String): PdfValue? = values[key]

    fun with(vararg updates: Pair<String, PdfValue>): PdfDictionary =
        PdfDictionary(values + updates)

    override fun pdf(): String = values.entries.joinToString(" ", prefix = "<< ", postfix = " >>") { (key, value) ->
        "/${encodeName(key)} ${value.pdf()}"
    }
}
