/*
 * Checks that decodeServiceOfficePreview turns zipped spreadsheet and OpenDocument files into
 * lines of text. The zip helper builds each file from name and XML pairs in memory. The expected
 * lists show how the decoder names sheets, looks up shared strings, keeps empty columns, and
 * expands repeated spaces.
 */
package ru.rennono.inucar.service

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.rennono.inucar.feature.service.decodeServiceOfficePreview

/** The text preview of spreadsheet and OpenDocument attachments (the word document runs from the Service tab). */
class ServiceOfficePreviewRulesTest {
    /**
     * Writes each pair as a zip entry of that name with its text as bytes. use closes the stream,
     * which finishes the archive before its bytes are taken.
     */
    private fun zip(vararg parts: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> parts.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
    }.toByteArray()

    /**
     * The spreadsheet namespace; elements outside it are not the ones the decoder reads.
     */
    private val main = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    /**
     * The relationships namespace: the r:id attributes and relationship types use it to link each
     * sheet name to its worksheet file.
     */
    private val rels = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

    @Test
    fun workbookShowsVisibleSheetsWithSharedStringsAndAlignedColumns() {
        val xlsx = zip(
            "xl/workbook.xml" to """<workbook xmlns="$main" xmlns:r="$rels"><sheets><sheet name="ТО" r:id="a"/><sheet name="Скрыт" state="hidden" r:id="b"/></sheets></workbook>""",
            "xl/_rels/workbook.xml.rels" to """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships"><Relationship Id="a" Type="$rels/worksheet" Target="worksheets/sheet1.xml"/><Relationship Id="b" Type="$rels/worksheet" Target="worksheets/sheet2.xml"/></Relationships>""",
            "xl/sharedStrings.xml" to """<sst xmlns="$main"><si><t>Масло</t></si></sst>""",
            "xl/worksheets/sheet1.xml" to """<worksheet xmlns="$main"><sheetData><row><c r="A1" t="s"><v>0</v></c><c r="C1"><v>4500</v></c></row></sheetData></worksheet>""",
            "xl/worksheets/sheet2.xml" to """<worksheet xmlns="$main"><sheetData><row><c r="A1"><v>1</v></c></row></sheetData></worksheet>""",
        )
        // The hidden sheet is skipped. The visible sheet gives its name as a line, then its row:
        // A1 is shared string 0, B1 is missing and stays an empty column, and C1 is 4500. That
        // leaves two tabs between the two values.
        assertEquals(listOf("ТО", "Масло\t\t4500"), decodeServiceOfficePreview(xlsx, "xlsx"))
    }

    @Test
    fun openDocumentKeepsParagraphsAndRepeatedSpaces() {
        val odt = zip(
            "content.xml" to """<office:document-content xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0" xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0"><office:body><office:text><text:h>Заказ-наряд</text:h><text:p>Итого<text:s text:c="3"/>7200</text:p></office:text></office:body></office:document-content>""",
        )
        // The heading and the paragraph each become one line, and text:s with text:c="3" becomes
        // three spaces.
        assertEquals(listOf("Заказ-наряд", "Итого   7200"), decodeServiceOfficePreview(odt, "odt"))
    }
}
