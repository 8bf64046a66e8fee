/*
 * Parses a PDF that uses classic cross-reference tables, reading the bytes as an ISO-8859-1 string
 * so that each character index equals a byte offset. The init block starts at the offset found
 * near the end of the file and follows each trailer's Prev chain to build one object table and one
 * merged trailer. objectAt and resolve use that table to reach objects by offset. pageDictionaries
 * and lastPage walk the page tree from the catalog. Every check goes through pdfRequire or
 * invalidPdf, and checkActive is called inside long loops.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Classic cross-reference table PDF parser. */
internal class ClassicPdf(
    val bytes: ByteArray,
    private val checkActive: () -> Unit
) {
    private val syntax = bytes.toString(Charsets.ISO_8859_1)
    /**
     * Keyed by object number. Sections are read newest first and stored with putIfAbsent, so the
     * newest section's entry for a number is the one kept.
     */
    private val entries = LinkedHashMap<Int, XrefEntry>()
    val previousXref: Int
    val trailer: PdfDictionary
    val size: Int

    init {
        pdfRequire(syntax.startsWith("%PDF-"))
        // The group captured by PDF_END in the last 1,024 characters is the offset of the newest
        // xref section, where the walk starts.
        previousXref = PDF_END.find(syntax.takeLast(1_024))
            ?.groupValues?.get(1)
            .pdfInt()
        var nextOffset: Int? = previousXref
        val rawTrailers = ArrayList<PdfDictionary>()
        val seenXref = LinkedHashSet<Int>()
        while (nextOffset != null) {
            checkActive()
            val offset = nextOffset
            // The offset must lie inside the file, no more than 32 sections are read, and an
            // offset already visited is rejected, so a Prev cycle cannot loop.
            pdfRequire(offset in 1 until bytes.size && seenXref.size < 32 && seenXref.add(offset))
            val parser = PdfSyntax(syntax, offset)
            parser.expect("xref")
            while (true) {
                val first = parser.token()
                if (first == "trailer") break
                val start = first.pdfInt()
                val count = parser.token().pdfInt()
                // Object numbers stay below 100,000: with start 99,990, count may be at most 10.
                pdfRequire(start >= 0 && start < 100_000 && count in 1..(100_000 - start))
                repeat(count) { index ->
                    if (index % 256 == 0) checkActive()
                    val entryOffset = parser.token().pdfInt()
                    val generation = parser.token().pdfInt()
                    val typeToken = parser.token()
                    pdfRequire(generation >= 0 && generation < 65_536 &&
                        (typeToken == "n" || typeToken == "f"))
                    entries.putIfAbsent(start + index, XrefEntry(entryOffset, generation, typeToken == "n"))
                }
            }
            // Each trailer is checked for Encrypt and XRefStm, and its Prev value gives the next
            // older section.
            val dictionary = parser.value().dictionary()
            pdfRequire(dictionary["Encrypt"] == null && dictionary["XRefStm"] == null)
            rawTrailers += dictionary
            nextOffset = dictionary["Prev"]?.let { it.atom().pdfInt() }
        }
        // rawTrailers is newest first. Reversing it makes toMap let later, newer pairs override
        // older ones: an old Size 10 and a new Size 12 give 12.
        trailer = PdfDictionary(rawTrailers.asReversed().flatMap { it.values.toList() }.toMap())
        size = rawTrailers.first()["Size"]?.atom().pdfInt()
        // Every object number listed in any section must be below the newest Size.
        pdfRequire(size in 1 until 100_000 && entries.keys.all { it < size })
    }

    /**
     * Only in-use entries with a matching generation are accepted. The text at the offset must
     * repeat the id, the generation and obj, and the value must be followed by endobj or by a
     * stream.
     */
    fun objectAt(reference: PdfReference): PdfIndirect {
        val entry = entries[reference.id] ?: invalidPdf()
        pdfRequire(entry.used && entry.offset in 1 until bytes.size &&
            entry.generation == reference.generation)
        val parser = PdfSyntax(syntax, entry.offset)
        parser.expect(reference.id.toString())
        parser.expect(reference.generation.toString())
        parser.expect("obj")
        val value = parser.value()
        return when (parser.token()) {
            "endobj" -> PdfIndirect(value, null)
            "stream" -> PdfIndirect(value, parser.streamStart())
            else -> invalidPdf()
        }
    }

    /**
     * Follows only one level of reference.
     */
    fun resolve(value: PdfValue): PdfValue = if (value is PdfReference) objectAt(value).value else value

    fun streamBytes(indirect: PdfIndirect): ByteArray? {
        val start = indirect.streamOffset ?: return null
        return bytes.copyOfRange(start, streamEnd(indirect, start))
    }

    /**
     * Length may be indirect and must fit in the remaining bytes. endstream and then endobj must
     * come directly after start + length.
     */
    private fun streamEnd(indirect: PdfIndirect, start: Int): Int {
        val length = resolve(indirect.value.dictionary()["Length"] ?: invalidPdf())
            .atom().pdfInt()
        pdfRequire(length in 0..(bytes.size - start))
        val end = start + length
        PdfSyntax(syntax, end).apply { expect("endstream"); expect("endobj") }
        return end
    }

    /**
     * Depth-first walk that collects leaf pages in document order and requires exactly
     * expectedCount of them.
     */
    fun pageDictionaries(expectedCount: Int): List<PdfDictionary> {
        val catalog = objectAt(trailer["Root"].reference()).value.dictionary()
            .also { pdfRequire(it["Type"] == PdfAtom("/Catalog")) }
        val visitedNodes = LinkedHashSet<PdfReference>()
        val pages = ArrayList<PdfDictionary>()

        fun walk(
            node: PdfReference,
            expectedParent: PdfReference?,
            inherited: Map<String, PdfValue>,
            depth: Int
        ) {
            checkActive()
            // The depth limit and the visited set stop cycles and shared nodes.
            pdfRequire(depth < 64 && visitedNodes.add(node))
            val dictionary = objectAt(node).value.dictionary()
            // For the root, expectedParent is null, so a root carrying a Parent entry is rejected.
            pdfRequire(dictionary["Parent"] == expectedParent)
            // The right-hand map wins in +, so a node's own inheritable keys override its
            // ancestors' values.
            val effective = inherited + dictionary.values.filterKeys { it in inheritedPageKeys }
            when (dictionary["Type"]) {
                PdfAtom("/Pages") -> {
                    (dictionary["Kids"]?.let(::resolve) as? PdfArray)?.values
                        ?.forEach { walk(it.reference(), node, effective, depth + 1) }
                        ?: invalidPdf()
                }
                PdfAtom("/Page") -> {
                    pdfRequire(expectedParent != null && pages.size < expectedCount &&
                        effective.containsKey("MediaBox"))
                    // Each page keeps only its inherited and printable keys, with Type forced to
                    // /Page.
                    pages += PdfDictionary(effective +
                        dictionary.values.filterKeys { it in printablePageKeys }).with("Type" to PdfAtom("/Page"))
                }
                else -> invalidPdf()
            }
        }

        walk(catalog["Pages"].reference(), null, emptyMap(), 0)
        pdfRequire(pages.size == expectedCount)
        return pages
    }

    /**
     * Descends only through the last kid at each level, for up to 64 levels. The root's Count must
     * equal expectedCount.
     */
    fun lastPage(expectedCount: Int): PdfPageDictionary {
        val catalog = objectAt(trailer["Root"].reference()).value.dictionary()
            .also { pdfRequire(it["Type"] == PdfAtom("/Catalog")) }
        var node = catalog["Pages"].reference()
        var expectedParent: PdfReference? = null
        val inherited = LinkedHashMap<String, PdfValue>()

        repeat(64) {
            val dictionary = objectAt(node).value.dictionary()
            if (expectedParent == null) {
                val count = resolve(dictionary["Count"] ?: invalidPdf()).atom().toIntOrNull()
                pdfRequire(count == expectedCount)
            } else {
                pdfRequire(dictionary["Parent"] == expectedParent)
            }
            // Deeper nodes overwrite the keys collected from their ancestors.
            inheritedPageKeys.forEach { key -> dictionary[key]?.let { inherited[key] = it } }
            when (dictionary["Type"]) {
                PdfAtom("/Pages") -> {
                    expectedParent = node
                    node = (dictionary["Kids"]?.let(::resolve) as? PdfArray)?.values?.lastOrNull().reference()
                }
                PdfAtom("/Page") -> {
                    pdfRequire(expectedParent != null)
                    // Validate every content stream of the last page before accepting it.
                    val content = contentReferences(dictionary).also { references ->
                        references.forEach {
                            checkActive()
                            val indirect = objectAt(it)
                            streamEnd(indirect, indirect.streamOffset ?: invalidPdf())
                        }
                    }
                    val media = readBox(inherited["MediaBox"] ?: invalidPdf())
                    val crop = inherited["CropBox"]?.let(::readBox) ?: media
                    // Intersection of the media and crop boxes: media 0,0,612,792 with crop
                    // 10,10,600,800 gives a width of 590 and a height of 782.
                    val visibleWidth = min(media[2], crop[2]) - max(media[0], crop[0])
                    val visibleHeight = min(media[3], crop[3]) - max(media[1], crop[1])
                    pdfRequire(visibleWidth > 0.0 && visibleHeight > 0.0)
                    // A missing Rotate means 0. floorMod maps -90 to 270 and 450 to 90.
                    val rotation = inherited["Rotate"]?.let { resolve(it).atom().toIntOrNull() ?: invalidPdf() } ?: 0
                    pdfRequire(rotation % 90 == 0)
                    return PdfPageDictionary(
                        node,
                        dictionary,
                        content,
                        inherited["Resources"],
                        PdfArray(media.map { PdfAtom(it.toString()) }),
                        Math.floorMod(rotation, 360)
                    )
                }
                else -> invalidPdf()
            }
        }
        invalidPdf()
    }

    /**
     * A missing or null Contents gives no streams. An array must hold references. Any other value
     * means the unresolved Contents entry itself must be a reference.
     */
    fun contentReferences(page: PdfDictionary): List<PdfReference> = when (val value = page["Contents"]?.let(::resolve)) {
        null, PdfAtom("null") -> emptyList()
        is PdfArray -> value.values.map { it.reference() }
        else -> listOf(page["Contents"].reference())
    }

    /**
     * Corners are put in order: 612,792,0,0 becomes 0,0,612,792. Each value must be finite and
     * within one million.
     */
    fun readBox(value: PdfValue): List<Double> {
        val source = (resolve(value) as? PdfArray)?.values ?: invalidPdf()
        val values = source.map { resolve(it).number() }
        pdfRequire(values.size == 4 && values.all { it.isFinite() && abs(it) <= 1_000_000.0 })
        return listOf(
            minOf(values[0], values[2]), minOf(values[1], values[3]),
            maxOf(values[0], values[2]), maxOf(values[1], values[3])
        )
    }
}
