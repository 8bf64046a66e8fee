package ru.rennono.inucar.papers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.saveVehicle
import ru.rennono.inucar.data.sync.AccountSyncEngine
import ru.rennono.inucar.ui.GarageFileProvider
import ru.rennono.inucar.feature.papers.contracts.ClientContractsRepository
import ru.rennono.inucar.feature.papers.contracts.SignedWorkOrder
import ru.rennono.inucar.feature.papers.documents.LocalAccidentArchive
import ru.rennono.inucar.feature.papers.documents.PapersFileProvider
import ru.rennono.inucar.feature.papers.documents.PapersLoad
import ru.rennono.inucar.feature.papers.documents.PapersRepository
import ru.rennono.inucar.service.TwoPagePdf
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/**
 * The papers folder from MainActivity (Garage tab -> vehicle page -> papers): signed studio orders from
 * the account's sync, the accident-notice archive, warranty records and service attachments, and the
 * camera scans (a registration side; a work order's multi-page file). The phone's PDF renderer is the two-page stand-in.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [TwoPagePdf::class, TwoPagePdf.Page::class])
class PapersFolderJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    private val pdf = "%PDF-1.4\n1 0 obj <<>> endobj\n%%EOF".toByteArray()
    private val vin = "XTA21790000000001"

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        freshFileProviders()
        app = AppStart.launch()
        // The papers' provider of shared files, as the phone creates it (Robolectric creates providers only when asked).
        Robolectric.buildContentProvider(PapersFileProvider::class.java)
            .create(app.get().packageManager.resolveContentProvider("ru.rennono.inucar.papers.files", PackageManager.GET_META_DATA)!!)
        model = AppStart.model(app)
        AppStart.waitFor(compose) { model.screen.value is Screen.Guest && model.records.value != null }
    }

    @After fun close() = AppStart.close(app)

    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun tap(id: Int) = tap(AppStart.string(id))

    private fun tap(text: String, last: Boolean = false) {
        val nodes = compose.onAllNodes(hasText(text))
        val node = if (last) nodes[nodes.fetchSemanticsNodes().size - 1] else nodes[0]
        AppStart.onScreen(compose, node).performClick()
    }

    private fun waitText(text: String, seconds: Int = 15) = AppStart.waitFor(compose, seconds) { count(text) > 0 }

    private fun waitText(id: Int) = waitText(AppStart.string(id))

    /** A vehicle in the current records; its page on the Garage tab opens the papers. */
    private fun vehicle(): String {
        val id = UUID.randomUUID().toString()
        AppStart.offMain(compose) { model.records.value!!.saveVehicle(id, VehicleInfo(brand = "Лада", modelName = "Веста", vin = vin), VehicleInfo(), true, false, null) }
        return id
    }

    private fun openShelf() {
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        waitText("Лада Веста")
        tap("Лада Веста")
        waitText(R.string.papers_entry_contents)
        tap(R.string.papers_entry_contents)
        waitText(R.string.papers_storage)
    }

    /** The share chooser the app started: its one stream is a papers FileProvider uri of [mime]. */
    private fun shared(mime: String): Uri {
        var chooser: Intent? = null
        AppStart.waitFor(compose) {
            chooser = generateSequence { shadowOf(app.get()).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to mime, send.action to send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ru.rennono.inucar.papers.files", uri.authority)
        return uri
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: the share action beside the pager
    fun signedOrderFromTheAccountSyncIsViewedSharedAndDeleted() {
        val account = AppStart.signIn(compose, model)
        val records = model.records.value!!
        // The studio signed the order on another device of this account: it reaches this phone by sync.
        val order = SignedWorkOrder(UUID.randomUUID(), "Студия", "Н-7", 12_500, "Лада Веста", null, vin, Instant.parse("2026-12-01T09:00:00Z"), "Иванов И.", "")
        AppStart.offMain(compose) {
            val tablet = LocalRecords(folder.newFolder("tablet"), records.accountId)
            ClientContractsRepository(app.get(), tablet).saveSignedContract(order.copy(documentSha256 = sha256(pdf)), pdf)
            AccountSyncEngine(tablet).sync(model.syncTransport(account.handle))
        }
        vehicle() // a change of this phone's records wakes its sync
        openShelf()
        waitText("Студия · Н-7", 30)
        tap("Студия · Н-7")
        waitText(R.string.papers_orders_signed_language)
        waitText(AppStart.string(R.string.papers_page_count, 1, 2))
        tap(R.string.papers_share)
        assertTrue(app.get().contentResolver.openInputStream(shared("application/pdf"))!!.use { it.readBytes() }.contentEquals(pdf))
        tap(R.string.docreview_delete)
        waitText(R.string.papers_orders_remove_confirm_title)
        tap(AppStart.string(R.string.docreview_delete), last = true)
        waitText(R.string.papers_storage)
        assertEquals(0, count("Студия · Н-7"))
        assertNull(AppStart.offMain(compose) { records.get("contracts-contracts", order.requestId.toString()) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: the share action beside the pager
    fun accidentNoticeIsListedViewedAndShared() {
        val vehicle = vehicle()
        // Stored as the europrotocol stores a finished notice.
        AppStart.offMain(compose) {
            LocalAccidentArchive(app.get(), model.records.value!!).saveNotice(pdf, UUID.randomUUID(), UUID.fromString(vehicle), Instant.parse("2026-12-02T08:30:00Z"))
        }
        openShelf()
        tap(R.string.papers_accident_notice)
        waitText(AppStart.string(R.string.papers_page_count, 1, 2))
        tap(R.string.papers_share)
        assertTrue(app.get().contentResolver.openInputStream(shared("application/pdf"))!!.use { it.readBytes() }.contentEquals(pdf))
    }

    @Test
    fun warrantyRecordIsEditedAndAServiceAttachmentIsShownReadOnly() {
        val vehicle = vehicle()
        AppStart.offMain(compose) {
            val records = model.records.value!!
            records.update("documents-protections", records.newId()) {
                buildJsonObject {
                    put("key", "protections")
                    put("item", buildJsonObject { put("kind", "film"); put("covers", "Капот"); put("performedAt", "2026-10-01"); put("warrantyMonths", 24) })
                    put("files", buildJsonObject {})
                } to emptyList()
            }
            val sha = records.blobs.put(pdf)
            records.update("service-records", records.newId()) {
                buildJsonObject {
                    put("item", buildJsonObject {
                        put("vehicleID", vehicle); put("title", "ТО-1"); put("performedAt", "2026-09-01T00:00:00Z")
                        put("attachments", buildJsonArray { add(buildJsonObject { put("id", "a1"); put("fileName", "act.pdf"); put("kind", "pdf"); put("displayName", "Акт ТО-1") }) })
                    })
                    put("files", buildJsonObject { put("act.pdf", sha) })
                } to listOf(sha)
            }
        }
        openShelf()
        tap("Плёнка: Капот")
        waitText(R.string.papers_warranty_kind)
        compose.onNode(hasSetTextAction() and hasText(AppStart.string(R.string.papers_warranty_covers))).performTextReplacement("Капот и крылья")
        tap(R.string.papers_save)
        waitText("Плёнка: Капот и крылья")
        // The service visit's act is a read-only row: it opens for reading and sharing, with no edit.
        tap("Акт ТО-1")
        waitText(R.string.papers_share)
        assertEquals(0, count(AppStart.string(R.string.papers_edit)))
    }

    /** A phone with a camera, its permission granted, and the camera app's file provider. */
    private fun cameraPhone() {
        val activity = app.get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val declared = activity.packageManager.resolveContentProvider("ru.rennono.inucar.garage.photos", PackageManager.GET_META_DATA)!!
        Robolectric.buildContentProvider(GarageFileProvider::class.java).create(declared)
    }

    /**
     * "Take a photo" in the editor: the in-app CameraX scanner finds no camera here and offers the
     * phone's camera app, whose shot (a light 240 x 210 sheet on a dark table) goes to the review of
     * the sheet's edges, which is accepted.
     */
    private fun scanASheet() {
        val activity = app.get()
        tap(R.string.papers_take_photo)
        waitText(R.string.papers_try_camera)
        tap(R.string.papers_take_photo)
        var camera: Intent? = null
        AppStart.waitFor(compose) { camera = shadowOf(activity).nextStartedActivityForResult?.intent?.takeIf { it.action == MediaStore.ACTION_IMAGE_CAPTURE }; camera != null }
        val shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(40, 40, 40))
            Canvas(this).drawRect(80f, 45f, 320f, 255f, android.graphics.Paint().apply { color = Color.WHITE })
        }
        @Suppress("DEPRECATION")
        activity.contentResolver.openOutputStream(camera!!.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { shot.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        // The review shows the sheet's edges as found: they differ from the whole frame, so they can be reset.
        waitText(R.string.papers_scan_edges)
        AppStart.waitFor(compose) {
            listOf(R.string.papers_scan_reset, R.string.papers_done).all { runCatching { compose.onNode(hasText(AppStart.string(it))).assertIsEnabled() }.isSuccess }
        }
        tap(R.string.papers_done)
        AppStart.waitFor(compose) { count(AppStart.string(R.string.papers_scan_edges)) == 0 }
    }

    /** The saved page is the sheet alone, straightened to its own size. */
    private fun assertTheSheet(page: ByteArray) {
        val saved = BitmapFactory.decodeByteArray(page, 0, page.size)
        assertEquals(240f, saved.width.toFloat(), 15f)
        assertEquals(210f, saved.height.toFloat(), 15f)
    }

    private fun book(vehicle: String) = AppStart.offMain(compose) {
        (PapersRepository(model.records.value!!, vehicle).observe().first { it is PapersLoad.Read } as PapersLoad.Read).book
    }

    private fun blob(sha: String?) = AppStart.offMain(compose) { model.records.value!!.blobs.read(sha!!)!! }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun registrationSideIsScannedWithItsSheetEdgesFoundAndStraightened() {
        cameraPhone()
        val vehicle = vehicle()
        openShelf()
        tap(R.string.papers_registration)
        scanASheet()
        compose.onNode(hasSetTextAction() and hasText(AppStart.string(R.string.papers_registration_number))).performTextInput("99 99 123456")
        tap(R.string.papers_save)
        waitText(R.string.papers_storage)
        assertTheSheet(blob(book(vehicle).registration!!.attachment("photoFileName")!!.sha))
    }

    /** A work order's file is a multi-page scan: pages are counted and finished into the order's file. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun workOrderFileIsScannedPageByPage() {
        cameraPhone()
        val vehicle = vehicle()
        openShelf()
        tap(R.string.papers_orders)
        tap(R.string.papers_orders_add)
        compose.onNode(hasSetTextAction() and hasText(AppStart.string(R.string.papers_orders_name))).performTextInput("Оклейка капота")
        scanASheet()
        waitText(AppStart.string(R.string.papers_scan_pages, 1))
        tap(R.string.papers_done)
        AppStart.waitFor(compose) { count(AppStart.string(R.string.papers_scan_pages, 1)) == 0 }
        tap(R.string.papers_save)
        waitText("Оклейка капота")
        // The list shows the order as it is saved; the book has it once the records are written.
        AppStart.waitFor(compose) { book(vehicle).orders.any { it.manual && it.document != null } }
        assertTheSheet(blob(book(vehicle).orders.single { it.manual }.document!!.sha))
    }

    private fun sha256(bytes: ByteArray) =
        java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
