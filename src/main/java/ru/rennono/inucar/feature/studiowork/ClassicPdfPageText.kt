/*
 * Extracts plain text from one PDF page by reading its content streams token by token, collecting
 * operands until an operator arrives, then handling text-showing, positioning and form-drawing
 * operators. read starts the walk, and readContents recurses into form XObjects. stream inflates
 * each stream while charging a shared byte budget. readFont builds a decoder per font, cached in
 * fonts, which appendText applies to string bytes. The text buffer, font cache and budget are
 * never reset, so a second read call also returns text gathered earlier.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.zip.InflaterInputStream
import kotlin.text.Charsets

internal class ClassicPdfPageText(
    private val pdf: ClassicPdf,
    private val checkActive: () -> Unit,
) {
    /**
     * Output shared by all streams and nested forms; only lineBreak and appendText write to it.
     */
    private val text = StringBuilder()
    /**
     * Keyed by the font resource value, so a font used by several Tf operators, even across nested
     * forms, is parsed once.
     */
    private val fonts = mutableMapOf<PdfValue, (String) -> String>()
    /**
     * Page-wide budget of 8 MiB of stream bytes; stream subtracts every stream's size and fails
     * once it would go negative.
     */
    private var bytesRemaining = 8 * 1024 * 1024

    fun read(page: PdfDictionary): String {
        readContents(pdf.contentReferences(page), page["Resources"].dictionary(), 0)
        return text.trim().toString()
    }

    private fun readContents(
        contents: List<PdfReference>,
        resources: PdfDictionary?,
        depth: Int,
    ) {
        // Caps form nesting at 16 levels, so a form that draws itself cannot recurse without end.
        pdfRequire(depth < 16)
        val fontResources = resources?.get("Font").dictionary()
        val xObjectResources = resources?.get("XObject").dictionary()
        val operands = mutableListOf<PdfValue>()
        // These are local to each call, so a nested form starts outside a text object with no font
        // until its own BT and Tf.
        var inText = false
        var lineY: Double? = null
        var readFont: ((String) -> String)? = null
        contents.forEach { reference ->
            val syntax = PdfSyntax(stream(pdf.objectAt(reference)), 0)
            while (syntax.hasToken()) {
                checkActive()
                val value = syntax.value()
                val keyword = (value as? PdfAtom)?.token
                // A token is treated as an operator unless it is a name, string, hex string,
                // number or true/false/null literal; all other values are buffered as operands.
                if (keyword != null && keyword.first() !in "/(<+-.0123456789" &&
                    keyword !in listOf("true", "false", "null")
                ) {
                    when (keyword) {
                        "BT" -> {
                            lineBreak()
                            inText = true
                            // Cleared so the first Tm of a new block is not compared with a y from
                            // the previous block.
                            lineY = null
                        }
                        "ET" -> inText = false
                        "Tf" -> {
                            // For "/F1 12 Tf" the first operand names the font; an unknown name
                            // leaves readFont null, and appendText then fails on the next
                            // non-empty string.
                            val fontName = operands.firstOrNull()?.atom()
                                ?.let(::decodePdfName)
                            val fontResource = fontName?.let { fontResources?.get(it) }
                            readFont = fontResource?.let { resource ->
                                fonts.getOrPut(resource) { this.readFont(resource) }
                            }
                        }
                        "TD", "Td" -> if (inText && operands.last().number() != 0.0) {
                            // Only a nonzero last operand, the vertical offset, breaks the line:
                            // "120 0 Td" continues it, "0 -14 Td" starts a new one.
                            lineBreak()
                            lineY = null
                        }
                        "TJ" -> if (inText) {
                            // TJ must have exactly one operand, an array mixing strings and
                            // kerning numbers.
                            val array = operands.singleOrNull() as? PdfArray
                                ?: invalidPdf()
                            array.values.forEach { operand ->
                                val token = operand.atom()
                                val adjustment = token.toDoubleOrNull()
                                if (adjustment == null) appendText(token, readFont)
                                // A large negative kerning adjustment is treated as a word gap.
                                else if (adjustment <= -250.0) {
                                    val last = text.lastOrNull()
                                    // Skips the space after existing whitespace, so gaps never
                                    // double.
                                    if (last != null && !last.isWhitespace()) text.append(' ')
                                }
                            }
                        }
                        "T*" -> if (inText) lineBreak()
                        "Tj", "'" -> if (inText) {
                            if (keyword == "'") lineBreak()
                            appendText(operands.last().atom(), readFont)
                        }
                        "\"" -> if (inText) {
                            lineBreak()
                            appendText(operands.last().atom(), readFont)
                        }
                        "Tm" -> if (inText) {
                            // The last Tm operand is the vertical position: 700 then 686 breaks
                            // the line, 700 then 700 keeps it.
                            val y = operands.last().number()
                            if (lineY != null && lineY != y) lineBreak()
                            lineY = y
                        }
                        "Do" -> {
                            val name = operands.singleOrNull()?.atom()?.let(::decodePdfName)
                            val objectReference = name?.let { xObjectResources?.get(it)?.reference() }
                            // Only Form XObjects are read; images and other subtypes are skipped
                            // without error.
                            val form = objectReference?.let { pdf.objectAt(it).value.dictionary() }
                            if (objectReference != null && form != null &&
                                form["Subtype"] == PdfAtom("/Form")
                            ) {
                                lineBreak()
                                // The form's own Resources win; without them the caller's
                                // resources are inherited.
                                readContents(listOf(objectReference), form["Resources"].dictionary() ?: resources, depth + 1)
                                lineBreak()
                            }
                        }
                        "BI" -> invalidPdf()
                        else -> Unit
                    }
                    // Cleared after every operator, known or not, so each operator sees only the
                    // values pushed since the previous one.
                    operands.clear()
                } else {
                    // Limits buffered operands to 256 per operator.
                    pdfRequire(operands.size < 256)
                    operands += value
                }
            }
        }
    }

    private fun lineBreak() {
        // Never emits a leading newline or two newlines in a row.
        if (text.isNotEmpty() && text.last() != '\n') text.append('\n')
    }

    private fun appendText(token: String, readFont: ((String) -> String)?) {
        val bytes = pdfTextBytes(token)
        // Empty strings return before the font check, so they are accepted even when no font is
        // selected.
        if (bytes.isEmpty()) return
        text.append((readFont ?: invalidPdf())(bytes))
        // Total extracted text is capped at 128 Ki characters.
        pdfRequire(text.length <= 128 * 1024)
    }

    /**
     * Resolves references before taking the dictionary; a null value stays null.
     */
    private fun PdfValue?.dictionary(): PdfDictionary? = this?.let(pdf::resolve)?.dictionary()

    private fun readFont(resource: PdfValue): (String) -> String {
        val font = pdf.resolve(resource).dictionary()
        // A ToUnicode map takes priority and skips the Encoding and Subtype checks.
        font["ToUnicode"]?.reference()?.let { reference ->
            return readUnicodeMap(
                PdfSyntax(stream(pdf.objectAt(reference)), 0),
                checkActive
            )
        }
        val encoding = font["Encoding"]?.let(pdf::resolve)?.atom()
        pdfRequire(
            font["Subtype"] in listOf(
                PdfAtom("/TrueType"),
                PdfAtom("/Type1"),
                PdfAtom("/MMType1")
            )
        )
        return when (encoding) {
            // Default, Standard and MacRoman accept only printable ASCII bytes 32..126.
            null, "/StandardEncoding", "/MacRomanEncoding" -> { bytes ->
                pdfRequire(bytes.all { it.code in 32..126 })
                // MacRoman text passes unchanged; otherwise ' and ` become typographic right and
                // left quotes.
                if (encoding == "/MacRomanEncoding") bytes
                else bytes.replace('\'', '\u2019').replace('`', '\u2018')
            }
            "/WinAnsiEncoding" -> { bytes ->
                String(bytes.pdfBytes(), Charset.forName("windows-1252"))
            }
            else -> invalidPdf()
        }
    }

    private fun stream(objectWithStream: PdfIndirect): String {
        val dictionary = objectWithStream.value.dictionary()
        var bytes = pdf.streamBytes(objectWithStream) ?: invalidPdf()
        // Filter may be a single name or an array; both are normalised to a list.
        val filters = when (val value = dictionary["Filter"]?.let(pdf::resolve)) {
            is PdfArray -> value.values
            null -> emptyList()
            else -> listOf(value)
        }
        // Only no filter or exactly one FlateDecode without parameters passes; a chain such as
        // [/FlateDecode /ASCII85Decode] is rejected.
        when (filters) {
            emptyList<PdfValue>() -> Unit
            listOf(PdfAtom("/FlateDecode")) -> {
                pdfRequire(dictionary["DecodeParms"] in listOf(null, PdfAtom("null")))
                bytes = InflaterInputStream(bytes.inputStream()).use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        checkActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Stops before inflated output exceeds what is left of the page budget.
                        pdfRequire(read <= bytesRemaining - output.size())
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            }
            else -> invalidPdf()
        }
        // Unfiltered streams are charged against the budget too.
        bytesRemaining -= bytes.size
        pdfRequire(bytesRemaining >= 0)
        // Latin-1 maps each byte to exactly one character, so the parser sees the raw bytes.
        return String(bytes, Charsets.ISO_8859_1)
    }
}
