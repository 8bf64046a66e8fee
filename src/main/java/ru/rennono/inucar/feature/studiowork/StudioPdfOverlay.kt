/*
 * Builds and edits classic PDF files. It can stamp a one-page overlay onto the last page of an
 * existing document, build a new document from chosen page ranges, or lay overlay pages over
 * background pages, and it can read page text through a ToUnicode character map. Each writer
 * parses its inputs with ClassicPdf and takes new object numbers from a PdfRevision. It copies
 * referenced objects with their references renumbered, and it calls finish last to produce the
 * output bytes. checkActive is called inside long loops so the caller can abort the work, and
 * every malformed input ends in invalidPdf's IOException.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.IOException
import java.math.BigDecimal

/**
 * Limits the entry count of each bfchar and bfrange block, the span of one range, and the total
 * size of the Unicode map.
 */
private const val MAX_OBJECTS = 100_000

internal val pageTreeTypes = setOf(PdfAtom("/Catalog"), PdfAtom("/Pages"), PdfAtom("/Page"))
/**
 * These are the page attributes that a page may inherit from its ancestors in the PDF page tree.
 */
internal val inheritedPageKeys = setOf("MediaBox", "CropBox", "Rotate", "Resources")
internal val printablePageKeys = setOf("Contents", "BleedBox", "TrimBox", "ArtBox", "Group", "UserUnit")
/**
 * Matches a final startxref offset followed by %%EOF at the very end of the input (\z), capturing
 * the offset digits. Only PDF whitespace bytes may appear between the tokens.
 */
internal val PDF_END =
    Regex("""(?:^|[\r\n])startxref[\x00\t\n\f\r ]+([0-9]+)[\x00\t\n\f\r ]+%%EOF[\x00\t\n\f\r ]*\z""")
/**
 * Matches the #XX hex escapes that decodePdfName turns back into single characters.
 */
private val PDF_NAME_ESCAPE = Regex("#([0-9a-fA-F]{2})")

/**
 * Draws page 1 of overlay on top of page pageCount of original. The overlay page's content stream
 * becomes a form XObject, and its reachable objects are copied into a revision built on the base
 * document.
 */
@Throws(IOException::class)
fun appendStudioPdfOverlay(
    original: ByteArray,
    overlay: ByteArray,
    pageCount: Int,
    checkActive: () -> Unit,
): ByteArray {
    val base = ClassicPdf(original, checkActive)
    val source = ClassicPdf(overlay, checkActive)
    val basePage = base.lastPage(pageCount)
    val sourcePage = source.lastPage(1)
    // The overlay page must have exactly one content stream, because that stream becomes the
    // form's body.
    val sourceContentReference = sourcePage.contents.singleOrNull() ?: invalidPdf()
    val sourceContent = source.objectAt(sourceContentReference)
    val sourceContentDictionary = sourceContent.value.dictionary()
    val revision = PdfRevision(checkActive, base)
    val remapped = mutableMapOf<PdfReference, PdfReference>()
    val pending = ArrayDeque<PdfReference>()
    // Gives each source reference one new target number. The first call also queues the reference
    // for copying, so repeated references and cycles are copied once.
    fun importReference(source: PdfReference): PdfReference = remapped.getOrPut(source) {
        pending.addLast(source)
        revision.allocate()
    }
    val xForm = revision.allocate()
    val resources = sourcePage.resources ?: PdfDictionary(emptyMap())
    // Keeps the content stream's own dictionary entries and adds the form keys. Rewriting the
    // references here queues the overlay's resources for import.
    val xFormDictionary = sourceContentDictionary.with(
        "Type" to PdfAtom("/XObject"),
        "Subtype" to PdfAtom("/Form"),
        "FormType" to PdfAtom("1"),
        "BBox" to sourcePage.mediaBox,
        "Resources" to resources,
    ).rewriteReferences(::importReference).dictionary()
    // The content object must carry stream bytes; null is rejected.
    revision.add(xForm, xFormDictionary, source.streamBytes(sourceContent) ?: invalidPdf())
    // Copies breadth first. Each copied object may queue more references, and the loop ends once
    // every reachable object has been written.
    while (pending.isNotEmpty()) {
        val copied = pending.removeFirst()
        checkActive()
        val importedObject = source.objectAt(copied)
        revision.add(
            remapped.getValue(copied),
            importedObject.value.rewriteReferences(::importReference),
            source.streamBytes(importedObject),
        )
    }
    // Resources and XObject may be indirect objects, so they are resolved. A missing dictionary
    // becomes an empty one.
    val pageResources = basePage.resources?.let { base.resolve(it).dictionary() } ?: PdfDictionary(emptyMap())
    val xObjects = pageResources["XObject"]
        ?.let { base.resolve(it).dictionary() }
        ?: PdfDictionary(emptyMap())
    // Picks the first unused name: if InUCarSignature0 and InUCarSignature1 exist, the name is
    // InUCarSignature2.
    val resourceName = generateSequence(0) { it + 1 }
        .map { "InUCarSignature$it" }
        .first { xObjects[it] == null }
    // The existing contents are wrapped between q and Q, so their graphics state is undone before
    // the form is drawn with its own matrix.
    val contentBefore = revision.allocate()
    val contentAfter = revision.allocate()
    revision.add(contentBefore, PdfDictionary(emptyMap()), "q\n".pdfBytes())
    val matrix = basePage.overlayMatrix(sourcePage)
    revision.add(
        contentAfter,
        PdfDictionary(emptyMap()),
        "Q\nq\n$matrix cm\n/$resourceName Do\nQ\n".pdfBytes(),
    )
    // Replaces the base page object under its own reference. The XObject dictionary is written
    // inline into the page resources.
    revision.add(
        basePage.reference,
        basePage.dictionary.with(
            "Contents" to PdfArray(listOf(contentBefore) + basePage.contents + contentAfter),
            "Resources" to pageResources.with(
                "XObject" to xObjects.with(resourceName to xForm),
            ),
        ),
    )
    return revision.finish()
}

/**
 * Builds a new document holding the pages at the zero-based indices in ranges, in the given order.
 * A repeated index yields a separate page object.
 */
@Throws(IOException::class)
fun selectStudioPdfPages(
    original: ByteArray,
    pageCount: Int,
    ranges: List<IntRange>,
    checkActive: () -> Unit,
): ByteArray {
    val source = ClassicPdf(original, checkActive)
    val sourcePages = source.pageDictionaries(pageCount)
    val revision = PdfRevision(checkActive)
    val catalog = revision.allocate()
    val pageTree = revision.allocate()
    val imports = PdfObjectImports(source, revision, checkActive)
    val pages = ranges.flatMap { range ->
        range.map { index ->
            val page = sourcePages.getOrNull(index) ?: invalidPdf()
            val target = revision.allocate()
            val sanitized = imports.copy(page).dictionary()
            revision.add(
                target,
                sanitized.with("Parent" to pageTree),
            )
            target
        }
    }
    revision.writePageTree(catalog, pageTree, pages)
    // This runs only after every page has been passed to copy.
    imports.writeObjects()
    return revision.finish(catalog)
}

/**
 * Produces one page per overlay page. For the first backgroundOrder.size pages, the overlay is
 * drawn over the background page whose index is given; any later overlay pages are copied
 * unchanged.
 */
@Throws(IOException::class)
internal fun composePdfPageBackgrounds(
    background: ByteArray,
    backgroundPageCount: Int,
    backgroundOrder: List<Int>,
    overlay: ByteArray,
    overlayPageCount: Int,
    checkActive: () -> Unit = {},
): ByteArray {
    val base = ClassicPdf(background, checkActive)
    val basePages = base.pageDictionaries(backgroundPageCount)
    val source = ClassicPdf(overlay, checkActive)
    val sourcePages = source.pageDictionaries(overlayPageCount)
    // The order must be non-empty and no longer than the overlay page list.
    pdfRequire(backgroundOrder.isNotEmpty() && backgroundOrder.size <= sourcePages.size)
    val revision = PdfRevision(checkActive)
    val catalog = revision.allocate()
    val pageTree = revision.allocate()
    val baseImports = PdfObjectImports(base, revision, checkActive)
    val sourceImports = PdfObjectImports(source, revision, checkActive)
    val pages = sourcePages.mapIndexed { pageIndex, sourcePage ->
            val imported = backgroundOrder.getOrNull(pageIndex)
            val basePage = imported?.let { index -> basePages.getOrNull(index) ?: invalidPdf() }
            val page = if (basePage == null) {
                sourceImports.copy(sourcePage).dictionary()
            } else {
                val sourceContentReference = source.contentReferences(sourcePage).singleOrNull()
                    ?: invalidPdf()
                val sourceForm = source.objectAt(sourceContentReference)
                val sourceBox = source.readBox(sourcePage["MediaBox"] ?: invalidPdf())
                val baseBox = base.readBox(basePage["MediaBox"] ?: invalidPdf())
                // The placement below assumes unrotated pages and an overlay MediaBox starting at
                // 0 0, so any other case is rejected.
                pdfRequire(
                    sourcePage["Rotate"] == null || sourcePage["Rotate"] == PdfAtom("0"),
                )
                pdfRequire(
                    basePage["Rotate"] == null || basePage["Rotate"] == PdfAtom("0"),
                )
                pdfRequire(
                    sourceBox[0] == 0.0 && sourceBox[1] == 0.0,
                )
                val scriptContent = sourceForm.value.dictionary().with(
                    "Type" to PdfAtom("/XObject"),
                    "Subtype" to PdfAtom("/Form"),
                    "FormType" to PdfAtom("1"),
                    "BBox" to PdfArray(sourceBox.map { PdfAtom(pdfNumber(it)) }),
                    "Resources" to (sourcePage["Resources"] ?: PdfDictionary(emptyMap())),
                )
                val scriptReference = revision.allocate()
                revision.add(
                    scriptReference,
                    sourceImports.copy(scriptContent),
                    source.streamBytes(sourceForm) ?: invalidPdf(),
                )
                val backgroundResources = basePage["Resources"]
                    ?.let { base.resolve(it).dictionary() }
                    ?: PdfDictionary(emptyMap())
                val backgroundXObjects = backgroundResources["XObject"]
                    ?.let { base.resolve(it).dictionary() }
                    ?: PdfDictionary(emptyMap())
                val dataName = generateSequence(0) { it + 1 }
                    .map { "InUCarFields$it" }
                    .first { backgroundXObjects[it] == null }
                val dataBefore = revision.allocate()
                val dataAfter = revision.allocate()
                revision.add(dataBefore, PdfDictionary(emptyMap()), "q\n".pdfBytes())
                // Aligns the top edges of the two boxes. For a background box [0 0 595 842] and an
                // overlay box [0 0 595 400], the translation is 0 442.
                revision.add(
                    dataAfter,
                    PdfDictionary(emptyMap()),
                    ("Q\nq\n1 0 0 1 ${pdfNumber(baseBox[0])} ${pdfNumber(baseBox[3] - sourceBox[3])} cm\n" +
                        "/$dataName Do\nQ\n").pdfBytes(),
                )
                val backgroundContents = base.contentReferences(basePage).map(baseImports::copy)
                val pageResources = baseImports.copy(backgroundResources).dictionary().with(
                    "XObject" to baseImports.copy(backgroundXObjects).dictionary().with(dataName to scriptReference),
                )
                // Contents and Resources are set to null before copying, so copy does not receive
                // their old values. The rebuilt entries are put back afterward.
                basePage.with(
                    "Contents" to PdfAtom("null"),
                    "Resources" to PdfAtom("null"),
                ).let(baseImports::copy)
                    .dictionary()
                    .with(
                        "Contents" to PdfArray(
                            listOf(dataBefore) + backgroundContents + dataAfter,
                        ),
                        "Resources" to pageResources,
                    )
            }
            // Each page gets a fresh reference whose Parent is the new page tree.
            revision.allocate().also { reference ->
                revision.add(reference, page.with("Parent" to pageTree))
            }
        }
    revision.writePageTree(catalog, pageTree, pages)
    // Both import sets are written after the page tree.
    baseImports.writeObjects()
    sourceImports.writeObjects()
    return revision.finish(catalog)
}

/**
 * Writes a flat tree: the Pages node lists every page directly, so Count equals the number of
 * kids. An empty page list is rejected.
 */
@Throws(IOException::class)
private fun PdfRevision.writePageTree(
    catalog: PdfReference,
    pageTree: PdfReference,
    pages: List<PdfReference>,
) {
    pdfRequire(pages.isNotEmpty())
    add(
        catalog,
        PdfDictionary(
            mapOf("Type" to PdfAtom("/Catalog"), "Pages" to pageTree),
        ),
    )
    add(
        pageTree,
        PdfDictionary(
            mapOf(
                "Type" to PdfAtom("/Pages"),
                "Count" to PdfAtom(pages.size.toString()),
                "Kids" to PdfArray(pages),
            ),
        ),
    )
}

/**
 * Parses the file once. Each pageText call creates a new ClassicPdfPageText for that page. An
 * index outside the page list throws from the list lookup, and close does nothing.
 */
internal fun openClassicPdfTextReader(
    bytes: ByteArray,
    pageCount: Int,
    checkActive: () -> Unit = {},
): StudioPdfTextReader {
    val pdf = ClassicPdf(bytes, checkActive)
    val pages = pdf.pageDictionaries(pageCount)
    return object : StudioPdfTextReader {
        override val pageCount: Int get() = pages.size

        override fun pageText(index: Int): String = pageText(index, checkActive)

        override fun pageText(index: Int, checkActive: () -> Unit): String =
            ClassicPdfPageText(pdf, checkActive).read(pages[index])

        override fun close() = Unit
    }
}

/**
 * Reads bfchar and bfrange blocks from a CMap token stream and returns a decoder from byte-string
 * codes to text. A later entry for the same code replaces an earlier one.
 */
internal fun readUnicodeMap(parser: PdfSyntax, checkActive: () -> Unit): (String) -> String {
    val map = mutableMapOf<String, String>(); var previous = ""
    fun register(source: String, destination: String) {
        // Source codes are 1 to 4 bytes long. A destination is an even number of bytes, from 2 to
        // 64, decoded as UTF-16BE.
        pdfRequire(source.length in 1..4 && destination.length in 2..64 && destination.length % 2 == 0)
        pdfRequire(map.size < MAX_OBJECTS)
        map[source] = String(destination.pdfBytes(), Charsets.UTF_16BE)
    }
    while (parser.hasToken()) {
        checkActive(); val token = parser.token()
        when (token) {
            "beginbfchar" -> {
                // The entry count is the token that precedes the operator.
                val count = previous.pdfInt()
                pdfRequire(count <= MAX_OBJECTS)
                repeat(count) { register(pdfTextBytes(parser.token()), pdfTextBytes(parser.token())) }
                parser.expect("endbfchar")
            }
            "beginbfrange" -> {
                val count = previous.pdfInt()
                pdfRequire(count <= MAX_OBJECTS)
                repeat(count) {
                    val first = pdfTextBytes(parser.token()); val end = pdfTextBytes(parser.token())
                    var start = first.pdfCode(); val stop = end.pdfCode()
                    // Both range ends must have the same width, and the span must be non-negative
                    // and below MAX_OBJECTS.
                    pdfRequire(first.length == end.length && 0L <= stop - start && stop - start < MAX_OBJECTS)
                    // The destination is either one string, incremented for each following code,
                    // or an array giving one string per code.
                    val target = parser.token(); var text = if (target == "[") "" else pdfTextBytes(target)
                    while (true) {
                        checkActive()
                        if (target == "[") text = pdfTextBytes(parser.token())
                        register(start.pdfCodeBytes(first.length), text)
                        if (target != "[" && start < stop) {
                            // Advance the destination code by one, carrying into earlier bytes on overflow.
                            val bytes = text.pdfBytes(); for (position in bytes.indices.reversed()) if (++bytes[position] != 0.toByte()) break
                            text = String(bytes, Charsets.ISO_8859_1)
                        }
                        // The test reads start before the increment, so the range is inclusive:
                        // <01> <03> registers 01, 02 and 03.
                        if (start++ == stop) break
                    }
                    if (target == "[") parser.expect("]")
                }
                parser.expect("endbfrange")
            }
        }
        previous = token
    }
    // Longest source codes are tried first when decoding.
    val sizes = map.keys.map(String::length).distinct().sortedDescending()
    return { encoded ->
        val result = StringBuilder()
        var index = 0
        while (index < encoded.length) {
            // Takes the longest source code that matches at the current position. Bytes with no
            // mapping reject the whole string.
            val length = sizes.firstOrNull { index + it <= encoded.length && map.containsKey(encoded.substring(index, index + it)) } ?: invalidPdf()
            val text = map.getValue(encoded.substring(index, index + length))
            // Decoded output is capped at 131,072 characters.
            pdfRequire(text.length <= 131_072 - result.length)
            result.append(text); index += length
        }
        result.toString()
    }
}

private fun String.pdfCode(): Long {
    pdfRequire(length in 1..4)
    var value = 0L
    forEach { value = value * 256 + it.code }
    return value
}

/**
 * Inverse of pdfCode at a fixed width: 258 with width 2 gives the characters 1 and 2.
 */
private fun Long.pdfCodeBytes(width: Int): String = buildString {
    for (shift in width - 1 downTo 0) append(((this@pdfCodeBytes shr shift * 8) and 255L).toInt().toChar())
}

/**
 * Decodes a hex or literal string token into a string whose characters are raw byte values from 0
 * to 255.
 */
internal fun pdfTextBytes(token: String): String {
    val result = StringBuilder(); val last = token.lastIndex
    if (token.startsWith('<') && token.endsWith('>')) {
        // Whitespace inside hex digits is ignored, so <4 1> gives 0x41.
        val digits = token.substring(1, last).filterNot(Char::isPdfSpace)
        for (index in digits.indices step 2) {
            val high = digits[index].digitToIntOrNull(16) ?: invalidPdf()
            // A missing final digit counts as zero.
            val low = digits.getOrNull(index + 1)?.let { it.digitToIntOrNull(16) ?: invalidPdf() } ?: 0
            result.append((high * 16 + low).toChar())
        }
        return result.toString()
    }
    pdfRequire(token.startsWith('(') && token.endsWith(')'))
    var index = 1
    while (index < last) {
        val value = token[index++]
        when (value) {
            '\r' -> { if (token.getOrNull(index) == '\n') index++; result.append('\n') }
            '\\' -> {
                val escape = token[index++].code
                when (escape) {
                    // A backslash before a line end is a continuation, so nothing is appended.
                    13 -> if (token.getOrNull(index) == '\n') index++
                    10 -> Unit
                    110 -> result.append('\n')
                    114 -> result.append('\r')
                    116 -> result.append('\t')
                    98 -> result.append('\b')
                    102 -> result.append('\u000C')
                    in 48..55 -> {
                        var code = escape - 48
                        // Reads at most two more octal digits, stopping before the closing
                        // parenthesis. For example, \101 gives 'A', and the value is masked to one
                        // byte.
                        repeat(Math.min(last, index + 2) - index) {
                            if (token[index].code !in 48..55) return@repeat
                            code = code * 8 + (token[index++].code - 48)
                        }
                        result.append((code and 255).toChar())
                    }
                    else -> result.append(escape.toChar())
                }
            }
            else -> result.append(value)
        }
    }
    return result.toString()
}

private fun Char.isPdfSpace(): Boolean = this in "\u0000\t\n\u000C\r "

/**
 * Drops the leading slash and expands #XX escapes, so /A#20B gives "A B".
 */
internal fun decodePdfName(token: String): String {
    pdfRequire(token.startsWith('/'))
    return PDF_NAME_ESCAPE.replace(token.drop(1)) { match ->
        match.groupValues[1].toInt(16).toChar().toString()
    }
}

/**
 * Writes printable ASCII other than # and delimiters as is, and hex-escapes everything else, so a
 * space becomes #20.
 */
internal fun encodeName(name: String): String = buildString {
    name.forEach { character ->
        if (character in '!'..'~' && character != '#' && !character.isPdfDelimiter()) {
            append(character)
        } else {
            append('#')
            append(character.code.toString(16).padStart(2, '0'))
        }
    }
}

private fun Char.isPdfDelimiter(): Boolean = this in "()<>[]{}/%"

internal fun PdfValue?.reference(): PdfReference = this as? PdfReference ?: invalidPdf()

/**
 * Strips trailing zeros and avoids exponent notation: 842.0 gives 842, 1.50 gives 1.5, and 100.0
 * gives 100 rather than 1E+2.
 */
internal fun pdfNumber(value: Double): String =
    BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

/**
 * Null, non-numeric and negative values are all rejected.
 */
internal fun String?.pdfInt(): Int = this?.toIntOrNull()?.takeIf { it >= 0 } ?: invalidPdf()

/**
 * ISO-8859-1 maps characters 0 to 255 to one byte each, so byte-valued strings keep their exact
 * bytes.
 */
internal fun String.pdfBytes(): ByteArray = toByteArray(Charsets.ISO_8859_1)

/**
 * Every parse or structure failure in this file ends here with the same IOException message.
 */
internal fun invalidPdf(): Nothing = throw IOException("Unsupported or damaged PDF")
internal fun pdfRequire(condition: Boolean) {
    if (!condition) invalidPdf()
}
