/*
 * Copies objects from a source PDF into a destination revision under new numbers. copy sends each
 * reference through importReference, which queues references it has not seen; writeObjects drains
 * that queue, adding each object's rewritten value and stream bytes, and keeps looping while those
 * copies queue more.
 */
package ru.rennono.inucar.feature.studiowork

internal class PdfObjectImports(
    private val source: ClassicPdf,
    private val destination: PdfRevision,
    private val checkActive: () -> Unit,
) {
    private val copies = LinkedHashMap<PdfReference, PdfReference>()
    private val imports = ArrayDeque<PdfReference>()

    /**
     * A repeated reference reuses its first number, so a shared or cyclic object is copied only
     * once.
     */
    fun importReference(reference: PdfReference): PdfReference =
        copies.getOrPut(reference) {
            imports.addLast(reference)
            destination.allocate()
        }

    fun copy(value: PdfValue): PdfValue = value.rewriteReferences(::importReference)

    fun writeObjects() {
        while (imports.isNotEmpty()) {
            checkActive()
            val reference = imports.removeFirst()
            val indirect = source.objectAt(reference)
            // Imported objects must not pull in nodes of the source page tree
            pdfRequire((indirect.value as? PdfDictionary)?.get("Type") !in pageTreeTypes)
            destination.add(copies.getValue(reference), copy(indirect.value), source.streamBytes(indirect))
        }
    }
}
