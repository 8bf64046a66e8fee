/*
 * Extracts a plain-text preview from docx, xlsx or odt archive bytes. The archive is first
 * unzipped under size limits into a map holding only the XML entries the format needs. Each entry
 * is then run through a namespace-aware SAX parser whose handler appends text to one shared
 * OfficeText. Spreadsheets need three parts in turn: shared strings, then the workbook's visible
 * sheet list, then the relationships mapping sheet ids to worksheet paths. The collected text is
 * split into lines, long lines are cut into chunks, and any failure yields null.
 */
package ru.rennono.inucar.feature.service

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource

private const val wordDocument = "word/document.xml"
private const val workbook = "xl/workbook.xml"
private const val workbookLinks = "xl/_rels/workbook.xml.rels"
private const val sharedStrings = "xl/sharedStrings.xml"
/**
 * Matches only a single file directly under xl/worksheets, so a path with further segments or
 * backslashes never matches.
 */
private val sheetPath = Regex("xl/worksheets/[^/\\\\]+\\.xml")
private const val openDocument = "content.xml"
/**
 * Cap on the combined size of the captured entries only.
 */
private const val maxOfficeXml = 4 * 1024 * 1024
/**
 * Cap on the bytes inflated from every entry, captured or not.
 */
private const val maxExpandedOffice = 64 * 1024 * 1024
private const val maxOfficeText = 256 * 1024
private const val officeNamespace = "urn:oasis:names:tc:opendocument:xmlns:office:1.0"
private const val textNamespace = "urn:oasis:names:tc:opendocument:xmlns:text:1.0"
private val wordNamespaces = setOf("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "http://purl.oclc.org/ooxml/wordprocessingml/main")
private val sheetNamespaces = setOf("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "http://purl.oclc.org/ooxml/spreadsheetml/main")
private const val openXml = "http://schemas.openxmlformats.org"
private const val strictXml = "http://purl.oclc.org/ooxml"
/**
 * One to three uppercase column letters followed by the row number; any other form of reference
 * does not match.
 */
private val cellReference = Regex("([A-Z]{1,3})[0-9]+")

/**
 * Returns null for an unknown extension, an empty or blank result, or any exception, including the
 * require failures raised by the archive limits.
 */
fun decodeServiceOfficePreview(
    bytes: ByteArray,
    extension: String,
): List<String>? = try {
    val parts = when (extension) {
        "docx" -> officeParts(bytes) { it == wordDocument }
        "xlsx" -> officeParts(bytes) { it in setOf(workbook, workbookLinks, sharedStrings) || sheetPath.matches(it) }
        "odt" -> officeParts(bytes, openDocument::equals)
        else -> emptyMap()
    }
    val text = OfficeText()
    when (extension) {
        "docx" -> parts[wordDocument]?.let { readWordDocument(it, text) }
        "xlsx" -> readWorkbook(parts, text)
        "odt" -> parts[openDocument]?.let { readOpenDocument(it, text) }
    }
    // Trailing newlines are dropped first, so a document that yields only whitespace becomes null
    // rather than a list of empty lines.
    text.value().trimEnd('\n').takeIf(String::isNotBlank)
        ?.lineSequence()
        ?.flatMap { line -> if (line.isEmpty()) sequenceOf("") else line.chunkedSequence(2_048) }
        ?.toList()
} catch (e: Exception) {
    null
}

// Limits the entry count and the expanded size so that crafted archives cannot exhaust memory.
private fun officeParts(
    bytes: ByteArray,
    want: (String) -> Boolean,
): Map<String, ByteArray> {
    val result = linkedMapOf<String, ByteArray>()
    var total = 0
    // Bytes actually kept; total is the bytes inflated from all entries.
    var output = 0
    var entries = 0
    ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        val buffer = ByteArray(8192)
        while (true) {
            val entry = zip.nextEntry ?: break
            // At most 2,048 entries, directories included.
            require(++entries <= 2_048)
            // Uncaptured entries are still read to the end so their inflated size counts against
            // the total.
            val capture = !entry.isDirectory && want(entry.name)
            val stream = if (capture) ByteArrayOutputStream() else null
            while (true) {
                val read = zip.read(buffer)
                if (read < 0) break
                total += read
                require(total <= maxExpandedOffice)
                stream?.let {
                    output += read
                    require(output <= maxOfficeXml)
                    it.write(buffer, 0, read)
                }
            }
            // A second captured entry with the same name fails the require, so the whole preview
            // becomes null.
            if (stream != null) require(result.put(entry.name, stream.toByteArray()) == null)
            zip.closeEntry()
        }
    }
    return result
}

private fun readWordDocument(bytes: ByteArray, text: OfficeText) {
    // Text is taken only inside the body element, and only within t elements.
    var body = false
    var reading = false
    parseOfficeXml(bytes, object : OfficeXmlHandler(wordNamespaces, "document") {
        override fun start(name: String, attributes: Attributes) {
            if (name == "body") body = true
            // A tab element becomes a tab character and br or cr a newline; each paragraph ends
            // with a newline in end.
            if (body) when (name) {
                "t" -> reading = true
                "tab" -> text.append("\t")
                "br", "cr" -> text.append("\n")
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (reading) text.append(String(ch, start, length))
        }

        override fun end(name: String) {
            if (body) when (name) {
                "t" -> reading = false
                "p" -> text.append("\n")
                "body" -> body = false
            }
        }
    })
}

private fun readOpenDocument(bytes: ByteArray, text: OfficeText) {
    var body = false
    // Depth of open p or h elements; text is captured only while at least one is open, so content
    // outside paragraphs is skipped.
    var paragraphs = 0
    val namespaces = setOf(officeNamespace, textNamespace)
    parseOfficeXml(bytes, object : OfficeXmlHandler(namespaces, "document-content") {
        override fun start(name: String, attributes: Attributes) {
            // Matched by local name only, since the parser is namespace aware.
            if (name == "text") body = true
            if (!body) return
            if (name == "p" || name == "h") paragraphs++
            if (paragraphs == 0) return
            // For s, the c attribute gives the number of spaces, clamped to 1 to 2,048; a missing
            // or non-numeric value gives one space, and c="3" gives three.
            when (name) {
                "tab" -> text.append("\t")
                "line-break" -> text.append("\n")
                "s" -> text.append(" ".repeat(attributes.getValue(textNamespace, "c")?.toIntOrNull()?.coerceIn(1, 2_048) ?: 1))
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (paragraphs > 0) text.append(String(ch, start, length))
        }

        override fun end(name: String) {
            if (!body) return
            // Every closing paragraph or heading adds a newline, nested ones included.
            if (name == "p" || name == "h") {
                paragraphs--
                text.append("\n")
            }
            if (name == "text") body = false
        }
    })
}

private fun readWorkbook(parts: Map<String, ByteArray>, out: OfficeText) {
    val shared = mutableListOf<String>()
    // Items are added in si order, so a cell's shared-string index is its position in this list.
    parts[sharedStrings]?.let { bytes ->
        var item = OfficeText()
        var reading = false
        // Runs inside rPh are pronunciation hints; a t inside one is not read.
        var pronunciation = false
        parseOfficeXml(bytes, object : OfficeXmlHandler(sheetNamespaces, "sst") {
            override fun start(name: String, attributes: Attributes) {
                when (name) {
                    "si" -> item = OfficeText()
                    "rPh" -> pronunciation = true
                    "t" -> reading = !pronunciation
                }
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                if (reading) item.append(String(ch, start, length))
            }

            override fun end(name: String) {
                when (name) {
                    "t" -> reading = false
                    "rPh" -> pronunciation = false
                    "si" -> shared += item.value()
                }
            }
        })
    }
    val sheets = mutableListOf<Pair<String, String>>()
    parts[workbook]?.let { bytes ->
        parseOfficeXml(bytes, object : OfficeXmlHandler(sheetNamespaces, "workbook") {
            override fun start(name: String, attributes: Attributes) {
                // Hidden and very hidden sheets are left out of the preview.
                if (name != "sheet" || attributes.getValue("state") in setOf("hidden", "veryHidden")) return
                val sheetName = attributes.getValue("name") ?: return
                // Both the transitional and the strict relationship namespaces are tried.
                val id = attributes.getValue("$openXml/officeDocument/2006/relationships", "id")
                    ?: attributes.getValue("$strictXml/officeDocument/relationships", "id")
                    ?: return
                sheets += sheetName to id
            }
        })
    }
    // Without a relationships part the method returns early and writes nothing, even though shared
    // strings and sheets were parsed.
    val targets = parts[workbookLinks]?.let { bytes ->
        val result = mutableMapOf<String, String>()
        parseOfficeXml(
            bytes,
            object : OfficeXmlHandler(setOf("http://schemas.openxmlformats.org/package/2006/relationships"), "Relationships") {
                override fun start(name: String, attributes: Attributes) {
                    if (name != "Relationship" || attributes.getValue("TargetMode") == "External") return
                    // Only worksheet relationships are kept; external targets are ignored.
                    if (attributes.getValue("Type")?.endsWith("/worksheet") != true) return
                    val id = attributes.getValue("Id") ?: return
                    val rawTarget = attributes.getValue("Target") ?: return
                    // A leading slash means a package-root path; otherwise the target is taken as
                    // relative to xl, so "worksheets/sheet1.xml" becomes
                    // "xl/worksheets/sheet1.xml".
                    val referenced = if (rawTarget.startsWith("/")) rawTarget.removePrefix("/") else "xl/$rawTarget"
                    if (!referenced.matches(sheetPath)) return
                    result[id] = referenced
                }
            },
        )
        result
    } ?: return
    // Sheets appear in workbook order, each as its name on one line followed by its rows.
    sheets.forEach { (name, id) ->
        val path = targets[id] ?: return@forEach
        parts[path]?.let {
            out.append(name)
            out.append("\n")
            readWorksheet(it, shared, out)
        }
    }
}

private fun readWorksheet(bytes: ByteArray, shared: List<String>, out: OfficeText) {
    var row = false
    var cell = OfficeText()
    var cellType: String? = null
    var column = 0
    // Column index of the last cell written in the current row; -1 before the row's first cell.
    var last = -1
    var reading = false
    parseOfficeXml(bytes, object : OfficeXmlHandler(sheetNamespaces, "worksheet") {
        override fun start(name: String, attributes: Attributes) {
            if (name == "row") {
                row = true
                last = -1
            }
            if (!row) return
            when (name) {
                "c" -> {
                    cell = OfficeText()
                    cellType = attributes.getValue("t")
                    // Column letters (A, B, ..., AA) become a zero-based index; without a reference the next column is assumed.
                    column = attributes.getValue("r")?.let(cellReference::matchEntire)?.groupValues?.get(1)
                        ?.fold(0) { total, char -> total * 26 + (char - 'A' + 1) }
                        ?.minus(1)
                        ?: (last + 1)
                }
                "v" -> reading = true
                "t" -> reading = cellType == "inlineStr"
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (reading) cell.append(String(ch, start, length))
        }

        override fun end(name: String) {
            if (!row) return
            when (name) {
                "v", "t" -> reading = false
                "c" -> {
                    // For type s the value is an index into the shared strings: "3" gives
                    // shared[3], and an index out of range or non-numeric gives an empty string.
                    val value = cell.value().takeIf { cellType != "s" }
                        ?: cell.value().trim().toIntOrNull()?.let(shared::getOrNull).orEmpty()
                    // Skipped columns become extra tabs, at most 256; with last -1 and a cell in
                    // column C (index 2), gap is 2, so two tabs come first.
                    val gap = (column - last - 1).coerceIn(0, 256)
                    // Every cell after the row's first adds one separating tab, so the next cell
                    // in column D gets only that one tab.
                    out.append("\t".repeat(gap + if (last >= 0) 1 else 0))
                    out.append(value)
                    // Updated after each cell so a cell without a reference lands one column after
                    // it.
                    last = column
                }
                "row" -> {
                    row = false
                    // Ends the row's line; cells outside a row element are ignored.
                    out.append("\n")
                }
            }
        }
    })
}

private fun parseOfficeXml(bytes: ByteArray, handler: OfficeXmlHandler) {
    SAXParserFactory.newInstance().apply {
        // Namespace awareness makes the handlers receive local names such as "t" and "p" rather
        // than prefixed ones.
        isNamespaceAware = true
    }.newSAXParser().xmlReader.apply {
        // External general and parameter entities are switched off before parsing.
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        // The same handler also serves as lexical handler, content handler, error handler and
        // entity resolver.
        setProperty("http://xml.org/sax/properties/lexical-handler", handler)
        contentHandler = handler
        errorHandler = handler
        entityResolver = handler
        parse(InputSource(ByteArrayInputStream(bytes)))
    }
}
