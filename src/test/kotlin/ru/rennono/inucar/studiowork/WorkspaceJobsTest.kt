package ru.rennono.inucar.studiowork

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.StudioCar
import ru.rennono.inucar.feature.studiowork.StudioClient
import ru.rennono.inucar.feature.studiowork.StudioCompany
import ru.rennono.inucar.feature.studiowork.StudioOrder
import ru.rennono.inucar.feature.studiowork.StudioOrderLine
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus
import ru.rennono.inucar.service.TwoPagePdf
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.stubs.WalletRoutes

/**
 * The workspace's jobs from MainActivity with a studio account of the stand-in (its tier set in the
 * stand-in's wallet, as the purchase would) whose device book already holds a client, her car and
 * an order, as a studio moving to this phone would have (the legacy studio.json the app migrates).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
class WorkspaceJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private val now = Instant.now()

    private fun open(tier: String = "max", storage: String = "device") {
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
        val account = AppStart.signIn(compose, AppStart.model(app))
        val id = account.handle.accountId
        WalletRoutes.studios[id] = buildJsonObject { put("tier", tier); put("storage", storage) }
        AppStart.close(app)
        runBlocking {
            val store = StudioBookStore(app.get().filesDir, id)
            store.saveCompany(StudioCompany.empty.copy(name = "Детейлинг Про", signer = "Иван Петров"))
            store.saveClient(StudioClient("c1", now, "Анна Смирнова", "+7 900 000-00-00"))
            store.saveCar(StudioCar("k1", "c1", now, "Kia", "Rio", plate = "А123ВС77", vin = "", color = "белый"))
            store.saveOrder(StudioOrder("o1", 1, now, "c1", "k1", status = StudioOrderStatus.new, acceptedOn = now,
                lines = listOf(StudioOrderLine("l1", null, "Керамика", 1, 45_000))))
        }
        AppStart.newProcess()
        app = AppStart.launch()
        waitFor { shown(R.string.sw_nav_orders) && compose.onAllNodesWithTag("personal-tab-Studios").fetchSemanticsNodes().isEmpty() }
    }

    @After fun close() = AppStart.close(app)

    private fun texts() = AppStart.texts(app.get().window.decorView)
    private fun waitFor(done: () -> Boolean) = try { AppStart.waitFor(compose, done = done) }
        catch (e: IllegalStateException) { throw AssertionError(texts().toString(), e) }
    private fun shown(id: Int, vararg args: Any) = AppStart.string(id, *args) in texts()
    /** On any window, dialogs too. */
    private fun seen(id: Int) = compose.onAllNodes(hasText(AppStart.string(id), substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun click(matcher: SemanticsMatcher) {
        waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun click(id: Int) = click(hasText(AppStart.string(id)) and hasClickAction())
    private fun section(id: Int) =
        compose.onAllNodes(hasContentDescription(AppStart.string(id)) and hasClickAction()).onFirst().performClick()
    private fun menu(id: Int) {
        compose.onNodeWithContentDescription(AppStart.string(R.string.sw_nav_menu)).performClick()
        click(id)
    }
    private fun openOrder() {
        section(R.string.sw_nav_orders)
        click(hasText("Анна Смирнова", substring = true) and hasClickAction())
        waitFor { shown(R.string.sw_full_naryad) }
    }
    private fun sign(vararg pads: Int) = pads.forEach {
        compose.onAllNodes(hasContentDescription(AppStart.string(it))).onFirst().performScrollTo().performTouchInput { swipeRight() }
    }

    /** Issue 15 job 5: the intake is signed on the phone, and the act gets a damage mark on the car scheme. */
    @Test
    fun intakeIsSignedAndTheActGetsADamageMark() {
        open()
        openOrder()
        click(R.string.sw_act_intake)
        compose.onNode(hasSetTextAction() and hasText(AppStart.string(R.string.sw_car_mileage))).performScrollTo().performTextInput("52000")
        sign(R.string.sw_client, R.string.sw_act_receiver)
        click(R.string.sw_save_signatures)
        click(R.string.sw_act_open)
        compose.onNodeWithContentDescription(AppStart.string(R.string.sw_act_scheme)).performScrollTo().performClick()
        waitFor { shown(R.string.sw_act_marks_title, 1) }
    }

    /** Issue 15 job 6: the naryad opens as PDF, is printed and shared through studiofiles; the client signs on the phone. */
    @Test
    @Config(shadows = [BlankPdfDocument::class, TwoPagePdf::class, TwoPagePdf.Page::class])
    fun naryadIsViewedPrintedSharedAndSigned() {
        open()
        openOrder()
        click(R.string.sw_full_naryad)
        waitFor { shown(R.string.sw_document_send) }
        click(R.string.sw_document_print)
        click(R.string.sw_document_send)
        val send = shadowOf(app.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("ru.rennono.inucar.studiofiles", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        app.get().onBackPressedDispatcher.onBackPressed()
        click(R.string.sw_sign)
        sign(R.string.volna3_studio_pdf_client_signature, R.string.volna3_studio_pdf_provider_signature)
        click(R.string.sw_save_signatures)
        waitFor { shown(R.string.sw_signed) && !shown(R.string.sw_document_print_error) }
    }

    /** Issue 15 job 6 / issue 14 job 5 (Max, server storage): the client's order link with its QR, and the naryad sent for remote signing. */
    @Test
    @Config(shadows = [BlankPdfDocument::class])
    fun orderLinkAndRemoteSigningOnServerStorage() {
        open(storage = "server")
        openOrder()
        click(R.string.sw_share)
        waitFor { seen(R.string.swb_order_link_hint) }
        click(R.string.swb_done)
        click(R.string.sw_sign)
        click(R.string.sw_remote_sign)
        sign(R.string.volna3_studio_pdf_provider_signature)
        click(R.string.sw_remote_sign_send)
        waitFor { seen(R.string.swb_sign_link_warning) }
    }
}

/** The phone's PDF writer as a plain stand-in (PdfDocument has no Robolectric backend): pages draw on bitmaps, the file is an empty PDF. */
@Implements(PdfDocument::class)
class BlankPdfDocument {
    private val pages = mutableListOf<PdfDocument.PageInfo>()

    @Implementation fun __constructor__() {}
    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))),
        ClassParameter.from(PdfDocument.PageInfo::class.java, info),
    )
    @Implementation fun finishPage(page: PdfDocument.Page) { pages += page.info }
    @Implementation fun getPages(): List<PdfDocument.PageInfo> = pages
    @Implementation fun writeTo(out: OutputStream) = out.write("%PDF-1.4\n%%EOF\n".toByteArray())
    @Implementation fun close() {}
}
