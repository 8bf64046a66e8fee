/*
 * Checks FormFill by having it draw onto a 595 by 842 bitmap canvas and then reading back the text
 * it records. FormFill is given two lists: pageText gathers the strings written on the sheet, and
 * overflow gathers the text sent to the appendix. The assertions work on those lists rather than
 * on pixels.
 */
package ru.rennono.inucar.papers

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.rennono.inucar.feature.europrotocol.EuroDriver
import ru.rennono.inucar.feature.europrotocol.EuroPoint
import ru.rennono.inucar.feature.europrotocol.FormFill

/** The form filling that EuroprotocolPdf draws on each sheet (PdfDocument itself has no Robolectric backend). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EuroprotocolPdfTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun driverFieldsAreFilledAndOverlongTextGoesToTheAppendix() {
        val overflow = mutableListOf<String>()
        val pageText = mutableListOf<String>()
        // The overflow and pageText lists are passed in empty and filled by FormFill as it draws.
        val form = FormFill(Canvas(Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888)), context, overflow, pageText)
        // The remark repeats its phrase twenty times so that it is too long for its field, while
        // every other field is short.
        val driver = EuroDriver(
            vehicle = "Lada Vesta", plate = "А123ВС77", owner = "Иванов Иван", driver = "Иванов Иван",
            birthDate = "01.02.1985", insurer = "Страховая", policy = "XXX0123456789",
            impact = EuroPoint(0.5, 0.1), circumstances = setOf(5, 13),
            remarks = "очень длинное замечание ".repeat(20),
        )
        // The place goes in as free text at given coordinates under section "1", before the driver
        // block is drawn.
        form.text("Москва, Ленинский проспект, 10", x = 92, y = 146, width = 474, section = "1")
        form.driver(driver, right = false, role = "A")

        assertTrue(pageText.contains("Москва, Ленинский проспект, 10"))
        assertTrue(pageText.contains("Lada Vesta") && pageText.contains("Иванов Иван"))
        assertTrue(pageText.contains("А123ВС77"))
        // The birth date is expected without its dots, so 01.02.1985 becomes 01021985.
        assertTrue(pageText.contains("01021985"))
        // Two checked circumstances give the count "2" in the count box.
        assertTrue(pageText.contains("2"))
        // The remark does not fit its field: the field points to the appendix and keeps the text there.
        assertEquals(1, overflow.size)
        // The appendix entry starts with the field number, the role and a period, here "10 A. ",
        // and it is the only overflow entry.
        assertTrue(overflow.single().startsWith("10 A. "))
        assertTrue(pageText.contains(context.getString(ru.rennono.inucar.R.string.europrotocol_appendix_see)))
    }
}
