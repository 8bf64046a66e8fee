package ru.rennono.inucar.feature.studiowork

/** A parsed PDF object: atom, array, dictionary or indirect reference. */
internal interface PdfValue {
    /** The value written back as PDF syntax. */
    fun pdf(): String

    /** A copy with every indirect reference passed through [map], nested values included. */
    fun rewriteReferences(map: (PdfReference) -> PdfReference): PdfValue = when (this) {
        is PdfReference -> map(this)
        is PdfArray -> PdfArray(values.map { it.rewriteReferences(map) })
        is PdfDictionary -> PdfDictionary(values.mapValues { (_, value) -> value.rewriteReferences(map) })
        else -> this
    }

    fun dictionary(): PdfDictionary = this as? PdfDictionary ?: invalidPdf()

    fun atom(): String = (this as? PdfAtom)?.token ?: invalidPdf()

    fun number(): Double = atom().toDoubleOrNull()?.takeIf { it.isFinite() } ?: invalidPdf()
}
