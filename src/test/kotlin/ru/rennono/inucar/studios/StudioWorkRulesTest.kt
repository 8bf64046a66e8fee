/*
 * Pure checks of the studio work rules, with no Android runner. One shared book, with one client
 * and an order of two 1500 ₽ units less a 500 ₽ discount, serves the codec round trip and the
 * stage moves. Separate inputs cover the monthly finance summary, tier access to sections, a
 * backup carried from one store to another, and PDF page selection and overlay. onePagePdf builds
 * a minimal classic PDF by hand, recording byte offsets for its cross-reference table so the PDF
 * helpers get input they can parse.
 */
package ru.rennono.inucar.studios

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.rennono.inucar.feature.studiowork.StudioBook
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.feature.studiowork.StudioBookCodec
import ru.rennono.inucar.feature.studiowork.StudioBookFile
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.StudioClient
import ru.rennono.inucar.feature.studiowork.StudioMoneyOperation
import ru.rennono.inucar.feature.studiowork.StudioNavAccess
import ru.rennono.inucar.feature.studiowork.StudioOperationKind
import ru.rennono.inucar.feature.studiowork.StudioOrder
import ru.rennono.inucar.feature.studiowork.StudioOrderLine
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus
import ru.rennono.inucar.feature.studiowork.StudioSection
import ru.rennono.inucar.feature.studiowork.StudioTier
import ru.rennono.inucar.feature.studiowork.appendStudioPdfOverlay
import ru.rennono.inucar.feature.studiowork.selectStudioPdfPages
import ru.rennono.inucar.feature.studiowork.settings.StudioBackupCodec
import ru.rennono.inucar.feature.studiowork.studioBookWithOrderStage
import ru.rennono.inucar.feature.studiowork.studioFinanceSummary

class StudioWorkRulesTest {
    /**
     * Each store gets its own folder under this, removed after the test.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * A fixed instant, so dates derived from it, such as the issue date, are predictable.
     */
    private val now = Instant.parse("2026-03-10T10:00:00Z")
    private val client = StudioClient("c1", now, "Анна", "+7 900 000-00-00")
    private val order = StudioOrder(
        id = "o1", number = 7, createdAt = now, clientID = "c1", status = StudioOrderStatus.new,
        lines = listOf(StudioOrderLine("l1", null, "Полировка", 2, 1500)), discountRubles = 500,
    )
    /**
     * Starts from the empty book at now and replaces only its clients and orders.
     */
    private val book = StudioBook.empty(now).copy(clients = listOf(client), orders = listOf(order))

    @Test
    fun bookSurvivesACodecRoundTrip() {
        // encode writes the book into this file, which holds nothing else, so anything decoded
        // comes from the book alone.
        val empty = StudioBookFile(StudioBook.empty(now), JsonObject(emptyMap()), emptyMap(), false)
        val decoded = StudioBookCodec.decode(StudioBookCodec.encode(book, empty))
        assertEquals(listOf(order), decoded.book.orders)
        assertEquals(listOf(client), decoded.book.clients)
        // 2 × 1500 = 3000, minus the 500 discount, gives 2500.
        assertEquals(2500L, decoded.book.orders.single().totalRubles)
    }

    @Test
    fun orderMovesOnlyFromItsCurrentStage() {
        assertEquals(StudioOrderStatus.inWork, StudioOrderStatus.new.next)
        assertNull(StudioOrderStatus.issued.next)
        // Going straight from new to issued is accepted because "from" matches the current stage,
        // even though new.next is inWork.
        val moved = studioBookWithOrderStage(book, "o1", StudioOrderStatus.new, StudioOrderStatus.issued, now)
        assertEquals(StudioOrderStatus.issued, moved.order("o1")?.status)
        // The issue date comes from now: 10 March 2026.
        assertEquals(LocalDate.of(2026, 3, 10), moved.order("o1")?.issuedOn)
        // A stale "from" leaves the book as it was.
        assertEquals(book, studioBookWithOrderStage(book, "o1", StudioOrderStatus.ready, StudioOrderStatus.issued, now))
    }

    @Test
    fun financeTotalsCountOnlyTheMonth() {
        // Every operation is made at now, in cash, and differs only in id, day, kind and amount.
        fun op(id: String, day: LocalDate, kind: StudioOperationKind, rubles: Long) =
            StudioMoneyOperation(id, now, day, kind, rubles, "cash")
        // Only March counts: the 10000 income is revenue, the 4000 expense is expenses, the 9999
        // transfer is in neither, and the 50000 from February is left out. Profit is 10000 − 4000
        // = 6000, and margin is 6000 / 10000 = 60 percent.
        val summary = studioFinanceSummary(
            listOf(
                op("a", LocalDate.of(2026, 3, 1), StudioOperationKind.income, 10_000),
                op("b", LocalDate.of(2026, 3, 5), StudioOperationKind.expense, 4_000),
                op("c", LocalDate.of(2026, 3, 6), StudioOperationKind.transfer, 9_999),
                op("d", LocalDate.of(2026, 2, 28), StudioOperationKind.income, 50_000),
            ),
            YearMonth.of(2026, 3),
        )
        assertEquals(10_000L, summary.revenue)
        assertEquals(4_000L, summary.expenses)
        assertEquals(6_000L, summary.profit)
        assertEquals(60, summary.margin)
    }

    @Test
    fun tiersRefuseSectionsAboveThem() {
        // "lite" gives a tier where Finance still needs Standard; at "standard" it is open.
        assertEquals(StudioNavAccess.Standard, StudioSection.Finance.access(StudioTier.from("lite")))
        assertEquals(StudioNavAccess.Open, StudioSection.Finance.access(StudioTier.from("standard")))
        assertEquals(StudioNavAccess.Max, StudioSection.Certificates.access(StudioTier.Standard))
        assertEquals(StudioNavAccess.Addon, StudioSection.Warehouse.access(StudioTier.Max))
        // "Max" with a capital letter does not give Max; from returns Lite for it.
        assertEquals(StudioTier.Lite, StudioTier.from("Max"))
    }

    @Test
    fun backupRestoresIntoAnotherDevice() = runBlocking {
        // Two stores in separate folders with the same account id act as two devices.
        val source = StudioBookStore(folder.newFolder("a"), "acct")
        source.saveClient(client)
        val out = ByteArrayOutputStream()
        // The filter accepts every item, and the final callback answers null each time.
        StudioBackupCodec.write(source.readForExport { true }.raw, out) { null }
        val target = StudioBookStore(folder.newFolder("b"), "acct")
        // replaceBook reports true when the decoded backup has been taken in.
        assertTrue(target.replaceBook(StudioBackupCodec.decode(out.toString(Charsets.UTF_8))))
        assertEquals(listOf(client), target.read()?.book?.clients)
    }

    @Test
    fun selectedPdfPagesParseBack() {
        val pdf = onePagePdf()
        // Copies page range 0..0 of the one-page document; the empty lambdas do nothing with
        // whatever they receive.
        val copy = selectStudioPdfPages(pdf, 1, listOf(0..0)) {}
        // The copy is itself a classic PDF with one page: a page can be appended onto it.
        val stamped = appendStudioPdfOverlay(copy, onePagePdf(), 1) {}
        assertTrue(String(stamped, Charsets.ISO_8859_1).startsWith("%PDF-"))
        // Appending the overlay page must make the file larger than the copy.
        assertTrue(stamped.size > copy.size)
    }

    /**
     * Builds four objects: a catalog, a page tree, one 200×100 page, and a 12-byte content stream
     * that draws a 10×10 rectangle.
     */
    private fun onePagePdf(): ByteArray {
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Count 1 /Kids [3 0 R] >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R >>",
            "<< /Length 12 >>\nstream\n0 0 10 10 re\nendstream",
        )
        val text = StringBuilder("%PDF-1.4\n")
        // Each offset is the builder's length just before its object is appended. The ISO-8859-1
        // encoding used at the end maps one char to one byte, so these are byte offsets.
        val offsets = objects.mapIndexed { index, body ->
            text.length.also { text.append("${index + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = text.length
        // The table covers 5 entries: object 0 as the head of the free list, then objects 1 to 4.
        text.append("xref\n0 5\n0000000000 65535 f \n")
        // Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a
        // space, n, a space and a newline.
        offsets.forEach { text.append("%010d 00000 n \n".format(it)) }
        // startxref points at the byte where the table begins, and /Size 5 matches its entry
        // count.
        text.append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return text.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
