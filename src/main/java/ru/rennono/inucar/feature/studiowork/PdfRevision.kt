/*
 * Collects indirect objects and writes them out, either as a new PDF file or as an incremental
 * update appended to the bytes of a base file. allocate hands out object numbers, add stores a
 * value and its optional stream data under a reference, and finish writes the header or the base
 * bytes, then each object in the order it was added, then the cross-reference table and the
 * trailer. finish is the last call. checkActive runs on each add and before each object is
 * written, so a throw from it stops the work midway.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.ByteArrayOutputStream

/**
 * Writes PDF objects with a classic cross-reference table. With a [base], the result is an
 * incremental update appended to the base file (new objects numbered from its Size, trailer with
 * Prev); without one it is a new file.
 */
internal class PdfRevision(
    private val checkActive: () -> Unit,
    private val base: ClassicPdf? = null,
) {
    /**
     * The next free object number. For an update it starts at the base's Size, so new objects
     * never reuse a base number. The value left here after allocation becomes the trailer's Size.
     */
    private var next = base?.size ?: 1
    /**
     * Insertion order is kept, so objects are written in the order they were added. Adding the
     * same reference again replaces its content but keeps its first position.
     */
    private val objects = LinkedHashMap<PdfReference, Pair<PdfValue, ByteArray?>>()

    fun allocate(): PdfReference {
        // Stops allocation once the numbers reach 100000.
        pdfRequire(next < 100_000)
        return PdfReference(next++, 0)
    }

    fun add(reference: PdfReference, value: PdfValue, stream: ByteArray? = null) {
        checkActive()
        // With stream data the value must be a dictionary, or dictionary() raises invalidPdf.
        // Length is set to the data's byte count.
        val written = if (stream == null) value else value.dictionary().with("Length" to PdfAtom(stream.size.toString()))
        objects[reference] = written to stream
    }

    fun finish(catalog: PdfReference? = null): ByteArray {
        val out = ByteArrayOutputStream()
        val original = base?.bytes
        if (original == null) {
            // The header is followed by a comment line of non-ASCII bytes that marks the file as
            // binary.
            out.write("%PDF-1.7\n%\u00E2\u00E3\u00CF\u00D3\n".pdfBytes())
        } else {
            out.write(original)
            // Makes the first appended object start on a fresh line.
            if (original.isNotEmpty() && original.last() != '\n'.code.toByte()) out.write('\n'.code)
        }
        val offsets = sortedMapOf<Int, Pair<Int, Int>>()
        objects.forEach { (reference, content) ->
            checkActive()
            // out.size() counts every byte written so far, the base bytes included, so each offset
            // is absolute within the combined file.
            offsets[reference.id] = out.size() to reference.generation
            out.write("${reference.id} ${reference.generation} obj\n${content.first.pdf()}\n".pdfBytes())
            content.second?.let { bytes ->
                out.write("stream\n".pdfBytes())
                out.write(bytes)
                out.write("\nendstream\n".pdfBytes())
            }
            out.write("endobj\n".pdfBytes())
        }
        val xref = out.size()
        val table = StringBuilder("xref\n")
        if (base == null) {
            // A new file gets a single subsection from 0 to next - 1, with entry 0 as the
            // free-list head. For example, next = 4 with objects 1 and 3 gives "0 4", then entries
            // for 1, 2 (free) and 3.
            table.append("0 $next\n0000000000 65535 f \n")
            for (id in 1 until next) {
                val entry = offsets[id]
                // A number that was allocated but never added gets a free entry, which keeps the
                // table contiguous.
                if (entry == null) table.append("0000000000 00000 f \n")
                else table.append("%010d %05d n \n".format(entry.first, entry.second))
            }
        } else {
            // An update writes one single-entry subsection per new object, in ascending id order
            // from the sorted map, because the ids may have gaps.
            offsets.forEach { (id, entry) ->
                table.append("$id 1\n").append("%010d %05d n \n".format(entry.first, entry.second))
            }
        }
        val trailer = if (base == null) {
            // A new file needs a catalog, otherwise invalidPdf.
            PdfDictionary(mapOf("Size" to PdfAtom(next.toString()), "Root" to (catalog ?: invalidPdf())))
        } else {
            // The base trailer is copied without Prev and XRefStm, and Prev then points at the
            // base's cross-reference. The base's Root stays unless a catalog is passed.
            PdfDictionary(base.trailer.values - "Prev" - "XRefStm").with(
                "Size" to PdfAtom(next.toString()),
                "Prev" to PdfAtom(base.previousXref.toString()),
            ).let { if (catalog != null) it.with("Root" to catalog) else it }
        }
        table.append("trailer\n").append(trailer.pdf()).append("\nstartxref\n$xref\n%%EOF\n")
        out.write(table.toString().pdfBytes())
        return out.toByteArray()
    }
}
