package ru.rennono.inucar.studiowork

import ru.rennono.inucar.papers.freshFileProviders
import android.app.Activity
import android.content.Intent
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.robolectric.shadows.ShadowActivity
import ru.rennono.inucar.feature.studiowork.StudioLead
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.StudioCar
import ru.rennono.inucar.feature.studiowork.StudioClient
import ru.rennono.inucar.feature.studiowork.StudioCompany
import ru.rennono.inucar.feature.studiowork.StudioOrder
import ru.rennono.inucar.feature.studiowork.StudioOrderLine
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus
import ru.rennono.inucar.service.PlainPdfDocument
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
    private lateinit var accountId: String

    private fun open(tier: String = "max", storage: String = "device") {
        AppStart.bringUp()
        AppStart.freshInstall()
        freshFileProviders()
        app = AppStart.launch()
        val account = AppStart.signIn(compose, AppStart.model(app))
        val id = account.handle.accountId
        accountId = id
        WalletRoutes.studios[id] = buildJsonObject { put("tier", tier); put("storage", storage) }
        AppStart.close(app)
        runBlocking {
            val store = StudioBookStore(app.get().filesDir, id)
            store.saveCompany(StudioCompany.empty.copy(name = "Детейлинг Про", signer = "Иван Петров"))
            store.saveClient(StudioClient(CLIENT, now, "Анна Смирнова", "+7 900 000-00-00"))
            store.saveCar(StudioCar(CAR, CLIENT, now, "Kia", "Rio", plate = "А123ВС77", vin = "", color = "белый"))
            store.saveLead(StudioLead(UUID.randomUUID().toString(), now, "Олег", "+7 922 222-22-22", "Lada Vesta"))
            store.saveOrder(StudioOrder(ORDER, 1, now, CLIENT, CAR, status = StudioOrderStatus.new, acceptedOn = now,
                lines = listOf(StudioOrderLine("l1", null, "Керамика", 1, 45_000))))
        }
        AppStart.newProcess()
        app = AppStart.launch()
        waitFor { shown(R.string.sw_nav_orders) && compose.onAllNodesWithTag("personal-tab-Studios").fetchSemanticsNodes().isEmpty() }
    }

    @After fun close() = AppStart.close(app)

    private fun texts() = AppStart.texts(app.get().window.decorView)
    private fun waitFor(done: () -> Boolean) = try { AppStart.waitFor(compose, done = done) }
        catch (e: IllegalStateException) { throw AssertionError(texts().toString() + allTexts(), e) }
    private fun allTexts() = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .map { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
    private fun shown(id: Int, vararg args: Any) = AppStart.string(id, *args) in texts()
    /** On any window, dialogs too. */
    private fun seen(id: Int) = compose.onAllNodes(hasText(AppStart.string(id), substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun click(matcher: SemanticsMatcher) = AppStart.onScreen(compose, compose.onAllNodes(matcher).onFirst()).performClick()
    private fun click(id: Int) = click(hasText(AppStart.string(id)) and hasClickAction())
    private fun section(id: Int) = click(hasContentDescription(AppStart.string(id)) and hasClickAction())
    private fun menu(id: Int) {
        click(hasContentDescription(AppStart.string(R.string.sw_nav_menu)))
        click(id)
    }
    private fun openOrder() {
        section(R.string.sw_nav_orders)
        click(hasText(AppStart.string(R.string.sw_order_number, "0001")) and hasClickAction())
        waitFor { shown(R.string.sw_full_naryad) }
    }
    private fun sign(vararg pads: Int) = pads.forEach {
        AppStart.onScreen(compose, compose.onAllNodes(hasContentDescription(AppStart.string(it))).onFirst()).performTouchInput { swipeRight() }
    }

    /**
     * The intake is signed on the phone, and the act gets a damage mark on the car scheme.
     * The mark's sheet takes a type, and its "Сохранить" closes it with the mark kept.
     */
    @Test
    fun intakeIsSignedAndTheActGetsADamageMark() {
        open()
        openOrder()
        click(R.string.sw_act_intake)
        AppStart.onScreen(compose, compose.onNode(hasSetTextAction() and hasText(AppStart.string(R.string.sw_car_mileage)))).performTextInput("52000")
        sign(R.string.sw_client, R.string.sw_act_receiver)
        click(R.string.sw_save_signatures)
        click(R.string.sw_act_open)
        AppStart.onScreen(compose, compose.onNodeWithContentDescription(AppStart.string(R.string.sw_act_scheme))).performClick()
        waitFor { shown(R.string.sw_act_marks_title, 1) }
        val sheet = hasAnyAncestor(hasTestTag("damage_dialog"))
        val dent = AppStart.string(R.string.sw_act_dent)
        click(hasText(dent) and hasClickAction() and sheet)
        waitFor { shown(R.string.sw_act_mark_with_type, 1, dent) }
        click(hasText(AppStart.string(R.string.sw_save)) and hasClickAction() and sheet)
        waitFor { compose.onAllNodesWithTag("damage_dialog").fetchSemanticsNodes().isEmpty() && shown(R.string.sw_act_mark_with_type, 1, dent) }
    }

    /** The naryad opens as PDF, is printed and shared through studiofiles; the client signs on the phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: print and send beside the pager
    @Config(shadows = [PlainPdfDocument::class, TwoPagePdf::class, TwoPagePdf.Page::class])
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

    /**
     * With Max and server storage, the client's order link is published and
     * the naryad is sent for remote signing. StudioLinkParser's patterns are blank (hidden), so the
     * link dialogs refuse every address and no QR shows: the published link is checked in the app's
     * link records, the signing request on the order page.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: the order's signature line
    @Config(shadows = [PlainPdfDocument::class])
    fun orderLinkAndRemoteSigningOnServerStorage() {
        open(storage = "server")
        openOrder()
        click(R.string.sw_share)
        waitFor { seen(R.string.swb_order_link_error) }
        val links = app.get().filesDir.resolve("Studio").listFiles()!!.single().resolve("order-links.json")
        assertTrue(links.readText().contains(ORDER))
        click(R.string.swb_done)
        click(R.string.sw_sign)
        click(R.string.sw_remote_sign)
        sign(R.string.volna3_studio_pdf_provider_signature)
        click(R.string.sw_remote_sign_send)
        waitFor { seen(R.string.swb_order_link_title) }
        click(R.string.swb_done)
        // The order page shows the pending request.
        waitFor { shown(R.string.sw_remote_sign_cancel) && shown(R.string.sw_remote_sign_link) }
        // Its label stays on one line beside the long "waiting until ..." value.
        val lines = mutableListOf<TextLayoutResult>()
        val waiting = hasText(AppStart.string(R.string.sw_remote_sign_waiting, ""), substring = true)
        compose.onNode(hasText(AppStart.string(R.string.sw_naryad)) and hasParent(hasAnyChild(waiting)), useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(lines) }
        assertEquals(1, lines.single().lineCount)
    }

    /** With Max, a gift certificate is issued, a lead is booked into a client, car and order, the company's logo goes up. */
    @Test
    fun certificateLeadAndCompanyLogo() {
        open()
        menu(R.string.sw_nav_certificates)
        click(R.string.sw_certificate_issue_from_list)
        AppStart.onScreen(compose, compose.onNode(hasSetTextAction() and hasText(AppStart.string(R.string.sw_staff_amount)))).performTextInput("5000")
        click(R.string.sw_certificate_issue)
        waitFor { shown(R.string.sw_certificate_active) }
        menu(R.string.sw_nav_funnel)
        click(R.string.sw_lead_book)
        waitFor { texts().any { "Олег" in it } && texts().any { "Lada Vesta" in it } && !shown(R.string.sw_lead_book) }
        menu(R.string.sw_nav_settings)
        click(R.string.swb_studio)
        click(R.string.sw_company_logo_choose)
        val png = app.get().cacheDir.resolve("logo.png").apply { writeBytes(Base64.getDecoder().decode(PNG)) }
        respond(Uri.fromFile(png))
        waitFor { (WalletRoutes.studios[accountId]?.get("logoSha256") as? JsonPrimitive)?.contentOrNull != null }
    }

    /** The settings hub saves and restores a backup, and the storage moves to the server. */
    @Test
    fun settingsBackupAndStorageSwitch() {
        open()
        menu(R.string.sw_nav_settings)
        click(R.string.swb_backup_save)
        val copy = app.get().cacheDir.resolve("backup.json")
        respond(Uri.fromFile(copy))
        // The staged copy goes once the picked file is written, and the buttons unlock.
        waitFor { copy.length() > 0 && app.get().cacheDir.list()!!.none { it.startsWith("studio-copy-") } }
        click(R.string.swb_backup_restore)
        respond(Uri.fromFile(copy))
        click(R.string.swb_backup_replace)
        waitFor { seen(R.string.swb_backup_restored) }
        click(R.string.swb_storage)
        click(R.string.swb_storage_consent)
        click(R.string.swb_store_server)
        waitFor { (WalletRoutes.studios[accountId]?.get("storage") as? JsonPrimitive)?.content == "server" }
    }

    /** The monthly report is exported as PDF and as CSV and shared through studiofiles. */
    @Test
    @Config(shadows = [PlainPdfDocument::class])
    fun monthlyReportExportsPdfAndCsv() {
        open()
        menu(R.string.sw_nav_report)
        for ((tag, mime) in listOf("studio-report-pdf" to "application/pdf", "studio-report-csv" to "text/csv")) {
            click(androidx.compose.ui.test.hasTestTag(tag))
            var sent: Intent? = null
            waitFor { sent = shadowOf(app.get()).nextStartedActivity; sent != null || seen(R.string.sw_report_export_error) }
            val send = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(mime, send.type)
            assertEquals("ru.rennono.inucar.studiofiles", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        }
    }

    /** Finance opens its recurring expenses. */
    @Test
    fun recurringExpensesOpenFromFinance() {
        open()
        section(R.string.sw_nav_finance)
        click(R.string.sw_recurring)
        waitFor { shown(R.string.sw_recurring_new) }
    }

    /**
     * A studio whose wallet tier is no licence ("expired") opens its clients but can't add one;
     * nor from the shelf's quick action, whose form keeps "Сохранить" disabled.
     */
    @Test
    fun unlicensedStudioIsRefusedANewClient() {
        open(tier = "expired")
        menu(R.string.sw_nav_clients)
        waitFor { "Анна Смирнова" in texts() }
        compose.onNode(hasText(AppStart.string(R.string.sw_new_client)) and hasClickAction()).assertIsNotEnabled()
        click(hasContentDescription(AppStart.string(R.string.sw_quick_actions), substring = true) and hasClickAction())
        val addClient = AppStart.onScreen(compose, compose.onNode(hasText(AppStart.string(R.string.sw_add_client)) and hasClickAction()))
        // The form is a dialog: the clock is advanced by hand while it is open.
        compose.mainClock.autoAdvance = false
        addClient.performClick()
        AppStart.typeInDialog(compose, "Олег")
        val save = AppStart.dialogNode(compose) { n ->
            SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == AppStart.string(R.string.sw_save) } == true
        }
        assertTrue(SemanticsProperties.Disabled in save.config)
    }

    /** Answers the next picker the app started for a result (photo picker, SAF) with [uri]. */
    private fun respond(uri: Uri) {
        var request: ShadowActivity.IntentForResult? = null
        waitFor { request = shadowOf(app.get()).nextStartedActivityForResult; request != null }
        shadowOf(app.get()).receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}

private const val CLIENT = "5b0c7a52-3f0e-4b8e-9a51-6c2d1e0f4a11"
private const val CAR = "7d2e9c41-8a1b-4c3d-b5e6-0f1a2b3c4d22"
private const val ORDER = "9e4f1b63-2c5d-4e7f-a8b9-1c2d3e4f5a33"

/** A 1×1 PNG. */
private const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
