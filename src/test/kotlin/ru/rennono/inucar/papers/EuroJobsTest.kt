package ru.rennono.inucar.papers

import ru.rennono.inucar.service.PlainPdfDocument
import ru.rennono.inucar.service.TwoPagePdf
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.content.pm.PackageManager
import android.net.Uri
import kotlinx.serialization.json.Json
import ru.rennono.inucar.feature.europrotocol.EuroDraft
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/** The europrotocol's jobs from MainActivity: the garage's vehicle page opens the wizard (a guest on the device records); an invitation link opens the guest's part. */
@RunWith(AndroidJUnit4::class)
class EuroJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    private val steps = EuroSteps(compose) { model }

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        freshFileProviders()
        app = AppStart.launch()
        model = AppStart.model(app)
        AppStart.waitFor(compose) { model.screen.value is Screen.Guest && model.records.value != null }
    }

    @After fun close() = AppStart.close(app)

    @Test
    fun stagesRunInOrderAndTheDraftIsRestored() = with(steps) {
        openWizard()
        answerEligible()
        toDriverA()
        tap(R.string.europrotocol_complete_b)
        tap(R.string.europrotocol_draw)
        waitText(AppStart.string(R.string.europrotocol_photos_next))
        tap(R.string.europrotocol_photos_next)
        waitText(AppStart.string(R.string.europrotocol_photos))
        // A new start of the app: the saved draft comes back with its answers and place.
        AppStart.close(app)
        app = AppStart.launch()
        model = AppStart.model(app)
        AppStart.waitFor(compose) { model.records.value != null }
        openWizard(addVehicle = false)
        waitText(AppStart.string(R.string.europrotocol_b_can_file))
        tap(R.string.europrotocol_b_paper)
        tap(R.string.europrotocol_single_phone)
        waitText("Москва, Ленинский проспект, 10")
    }

    @Test
    fun verdictOffersTheEmergencyCallOrTheOfficialFiling() = with(steps) {
        openWizard()
        waitText(AppStart.string(R.string.europrotocol_b_injuries))
        answer(R.string.europrotocol_b_injuries, true)
        tap(R.string.europrotocol_dial)
        val dial = checkNotNull(shadowOf(app.get()).nextStartedActivity)
        assertEquals(Intent.ACTION_DIAL to "tel:112", dial.action to dial.dataString)
        // Nobody hurt, two insured cars, no dispute: the notice can be filed, officially through Gosuslugi.
        answerEligible()
        tap(R.string.europrotocol_official_start)
        tap(R.string.europrotocol_official_site)
        val site = checkNotNull(shadowOf(app.get()).nextStartedActivity)
        assertEquals(Intent.ACTION_VIEW to "https://www.gosuslugi.ru/landing/auto", site.action to site.dataString)
    }

    @Test
    fun driverAIsFilledFromTheGarageAndTheScanOpensThePapersCamera() = with(steps) {
        openWizard(); answerEligible(); toDriverA()
        tap(R.string.europrotocol_import_details)
        tap(R.string.europrotocol_import_use_documents)
        AppStart.waitFor(compose) { count("XTA21790000000001") > 0 }
        tap(R.string.europrotocol_scan)
        AppStart.waitFor(compose) { shadowOf(app.get()).lastRequestedPermission != null }
        val request = shadowOf(app.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Allowed: the papers' scan camera opens (without a camera here, its page offers a photo instead).
        shadowOf(app.get().application).grantPermissions(Manifest.permission.CAMERA)
        app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitText(R.string.papers_try_camera, 30)
    }

    @Test
    fun sketchMovesFromTheReaderAddUpBeforeTheScreenRedraws() = with(steps) {
        openWizard(); answerEligible(); toDriverA()
        tap(R.string.europrotocol_complete_b)
        tap(R.string.europrotocol_draw)
        waitText(R.string.europrotocol_sketch_templates)
        // Car A (at x 0.35) moved right twice in a row: the second move starts where the first left it.
        val right = AppStart.string(R.string.europrotocol_sketch_right)
        compose.runOnIdle {
            val move = compose.onNodeWithTag("euro-sketch-diagram").fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == right }
            repeat(2) { move.action() }
        }
        val draft = File(app.get().noBackupFilesDir, "europrotocol/guest/draft.json")
        val json = Json { ignoreUnknownKeys = true }
        AppStart.waitFor(compose) {
            runCatching { json.decodeFromString(EuroDraft.serializer(), draft.readText()).notice.sketch.a.x }.getOrNull()?.let { kotlin.math.abs(it - 0.55) < 1e-9 } == true
        }
    }

    /** Two phones in one app: the guest sends driver B from the link, the owner sends driver A, reads B in and makes the notice. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [PlainPdfDocument::class, TwoPagePdf::class, TwoPagePdf.Page::class])
    fun ownerInvitesTheGuestByLinkAndTheNoticeTakesBothParts() = with(steps) {
        openWizard(); answerEligible()
        tap(R.string.europrotocol_b_paper)
        tap(R.string.europrotocol_two_phones)
        tap(R.string.europrotocol_invite_create)
        waitText(AppStart.string(R.string.europrotocol_invite_share))
        tap(R.string.europrotocol_invite_share)
        val link = checkNotNull(shadowOf(app.get()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)).getStringExtra(Intent.EXTRA_TEXT)!!
        // The QR of the same link is on the page.
        compose.onNode(hasContentDescription(AppStart.string(R.string.europrotocol_invite_qr))).assertExists()
        // The other phone opens the link (here the same app, as a second driver's would): driver B's part.
        val guest = Regex("https://\\S+").find(link)!!.value
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(guest)))
        waitText(AppStart.string(R.string.europrotocol_invite_guest_intro))
        // The guest fills in driver B and sends the sealed part through the exchange (stand-in).
        fillDriver("Петров Пётр")
        tap(R.string.europrotocol_invite_send)
        waitText(R.string.europrotocol_invite_guest_sent)
        // The page ignores Back while it works: the send ends looking for driver A, not there yet.
        waitText(R.string.europrotocol_invite_a_wait)
        // The guest's screen is left; the owner fills driver A and sends it: the sketch follows.
        ShadowDialog.getLatestDialog().onBackPressed()
        AppStart.waitFor(compose) { count(AppStart.string(R.string.europrotocol_invite_guest_intro)) == 0 }
        tap(R.string.europrotocol_invite_fill)
        type(R.string.europrotocol_street, "Москва, Ленинский проспект, 10")
        tap(R.string.europrotocol_complete_a)
        fillDriver("Иванов Иван")
        tap(R.string.europrotocol_invite_send)
        sketch()
        tap(R.string.europrotocol_photos_next)
        tap(R.string.europrotocol_review_next)
        // The guest's part is read in, and the notice's PDF holds both drivers.
        tap(R.string.europrotocol_invite_refresh_b)
        waitText(R.string.europrotocol_invite_b_received)
        pdfPreviewHolds("Иванов Иван", "Петров Пётр")
    }

    @Test
    fun photoIsTakenWithTheSystemCameraWhereTheInAppOneIsUnavailable() = with(steps) {
        openWizard(); answerEligible(); toDriverA()
        tap(R.string.europrotocol_complete_b)
        tap(R.string.europrotocol_draw)
        tap(R.string.europrotocol_photos_next)
        // Location is allowed: the camera page listens to GPS fixes while it is open.
        shadowOf(app.get().application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tap("Сделать снимок")
        // CameraX has no camera here: the camera page offers the system camera app.
        waitText("Камера недоступна")
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.7512; longitude = 37.6184; accuracy = 8f; time = System.currentTimeMillis() }
        shadowOf(app.get().getSystemService(LocationManager::class.java)).simulateLocation(fix)
        tap("Сделать снимок")
        compose.waitForIdle()
        val capture = shadowOf(app.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        File(app.get().cacheDir, "garage-camera/euro-photos").listFiles()!!.single().writeBytes(jpeg())
        shadowOf(app.get()).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        // The photo joins the draft (its file among the draft's photos, its id in the draft).
        val draft = File(app.get().noBackupFilesDir, "europrotocol/guest")
        // (The photo is written through a temp file first: only the .jpg counts.)
        val jpegs = { draft.resolve("photos").listFiles().orEmpty().filter { it.extension == "jpg" } }
        AppStart.waitFor(compose) { jpegs().isNotEmpty() }
        val photo = jpegs().single().nameWithoutExtension
        AppStart.waitFor(compose) { photo in draft.resolve("draft.json").readText() }
        // The photo is placed at the fix taken while the camera was open.
        val saved = Json { ignoreUnknownKeys = true }.decodeFromString(EuroDraft.serializer(), draft.resolve("draft.json").readText())
        assertEquals(55.7512 to 37.6184, saved.notice.photos.single().let { it.latitude to it.longitude })
    }

    /** The notice on the official form from the garage entry: the PDF made, previewed, shared, saved as a file and into the accident archive. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [PlainPdfDocument::class, TwoPagePdf::class, TwoPagePdf.Page::class])
    fun noticeIsMadePreviewedSharedSavedAndArchived() = with(steps) {
        openWizard(); answerEligible(); toDriverA()
        tap(R.string.europrotocol_import_details)
        tap(R.string.europrotocol_import_use_documents)
        AppStart.waitFor(compose) { count("XTA21790000000001") > 0 }
        fillDriver("Иванов Иван")
        tap(R.string.europrotocol_complete_b)
        fillDriver("Петров Пётр")
        tap(R.string.europrotocol_draw)
        sketch()
        tap(R.string.europrotocol_photos_next)
        tap(R.string.europrotocol_review_next)
        // The preview: the pages of the form, and their text with the place of the accident.
        pdfPreviewHolds("Москва, Ленинский проспект, 10")
        tap(R.string.europrotocol_close)

        // Shared as a PDF file through the app's own provider.
        tap(R.string.europrotocol_share_pdf)
        AppStart.waitFor(compose) { shadowOf(app.get()).peekNextStartedActivity() != null }
        val send = checkNotNull(shadowOf(app.get()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(app.get().contentResolver.openInputStream(shared)!!.use { String(it.readNBytes(5)) } == "%PDF-")

        // Saved as a file where the person picks in the system's document picker.
        tap(R.string.europrotocol_save_file)
        // The share's chooser may still stand first among the started activities.
        var picked: ShadowActivity.IntentForResult? = null
        AppStart.waitFor(compose) { picked = generateSequence { shadowOf(app.get()).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }; picked != null }
        val pick = picked!!
        val target = Uri.parse("content://documents.example/notice.pdf")
        val written = ByteArrayOutputStream()
        shadowOf(app.get().contentResolver).registerOutputStream(target, written)
        shadowOf(app.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(target))
        AppStart.waitFor(compose) { written.size() > 0 }
        assertEquals("%PDF-", String(written.toByteArray().copyOf(5)))

        // Saved to the car's documents: the accident archive holds the notice.
        tap(R.string.europrotocol_save_documents)
        waitText(R.string.europrotocol_archive_saved)
        val archive = File(app.get().noBackupFilesDir, "papers_private/accidents")
        assertEquals(1, archive.walk().count { it.isFile })
    }

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
}
