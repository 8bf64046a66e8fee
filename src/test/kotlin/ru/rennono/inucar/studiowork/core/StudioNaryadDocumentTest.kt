/*
 * Runs under Robolectric and checks two things about the work-order PDF. First, renderNaryad
 * throws StudioWriteException for a store that holds a client and an order but no company name.
 * Second, sharePdf on a file under cacheDir/studio-pdf starts an activity whose intent wraps a
 * send intent under EXTRA_INTENT. That send intent carries a content Uri from the studiofiles
 * authority with the read grant set. freshFileProviders() runs before anything else in the test.
 */
package ru.rennono.inucar.studiowork.core

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.StudioClient
import ru.rennono.inucar.feature.studiowork.StudioOrder
import ru.rennono.inucar.feature.studiowork.StudioOrderLine
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus
import ru.rennono.inucar.feature.studiowork.StudioWriteException
import ru.rennono.inucar.feature.studiowork.renderNaryad
import ru.rennono.inucar.feature.studiowork.sharePdf
import ru.rennono.inucar.papers.freshFileProviders

/** The work order (naryad) PDF: refused without a company name; the written file is shared through studiofiles. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class StudioNaryadDocumentTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val now = Instant.parse("2026-03-10T10:00:00Z")

    @Test
    fun naryadNeedsACompanyAndIsSharedThroughStudioFiles() = runBlocking {
        freshFileProviders()
        val store = StudioBookStore(context.filesDir, "acct")
        val order = StudioOrder(
            id = "o1", number = 12, createdAt = now, clientID = "c1", status = StudioOrderStatus.ready,
            lines = listOf(StudioOrderLine("l1", null, "Керамика", 1, 45_000)),
        )
        store.saveClient(StudioClient("c1", now, "Анна", "+7 900 000-00-00"))
        // saveOrder returns the stored version, which renderNaryad takes along with the order
        // itself.
        val version = store.saveOrder(order)
        // No company name was ever saved in this store, so rendering must refuse. runBlocking sits
        // inside the lambda because assertThrows takes a plain function, not a suspend one.
        assertThrows(StudioWriteException::class.java) { runBlocking { renderNaryad(context, store, order, version) } }

        // PdfDocument has no Robolectric backend, so the written file is stood in by bytes in the writer's folder.
        val file = File(context.cacheDir, "studio-pdf/run/Наряд_12.pdf").apply { parentFile!!.mkdirs(); writeBytes("%PDF-1.4\n%%EOF\n".toByteArray()) }
        context.sharePdf(file)
        // nextStartedActivity is the intent sharePdf launched; the send intent sits inside it as
        // EXTRA_INTENT.
        val send = shadowOf(context).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ru.rennono.inucar.studiofiles", uri.authority)
        // The expected Uri path equals the file's path relative to cacheDir.
        assertEquals("/studio-pdf/run/Наряд_12.pdf", uri.path)
        // Masking the flags with the read-grant bit checks that this bit is set, whatever other
        // flags the intent carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
