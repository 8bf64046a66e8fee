package ru.rennono.inucar.papers

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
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
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.saveVehicle
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/** The europrotocol's jobs from MainActivity: the garage's vehicle page opens the wizard (a guest on the device records); an invitation link opens the guest's part. */
@RunWith(AndroidJUnit4::class)
class EuroJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        freshFileProviders()
        app = AppStart.launch()
        model = AppStart.model(app)
        AppStart.waitFor(compose) { model.screen.value is Screen.Guest && model.records.value != null }
    }

    @After fun close() = AppStart.close(app)

    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun tap(id: Int) = tap(AppStart.string(id))

    private fun tap(text: String) {
        val node = compose.onAllNodes(hasText(text))[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun waitText(text: String, seconds: Int = 15) = AppStart.waitFor(compose, seconds) { count(text) > 0 }

    /** The wizard opened from the page of a guest's vehicle on the Garage tab. */
    private fun openWizard(addVehicle: Boolean = true) {
        val info = VehicleInfo(brand = "Лада", modelName = "Веста", vin = "XTA21790000000001", plate = "А123ВС777")
        if (addVehicle) AppStart.offMain(compose) { model.records.value!!.saveVehicle(UUID.randomUUID().toString(), info, VehicleInfo(), true, false, null) }
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        waitText("Лада Веста")
        compose.onNodeWithText("Лада Веста").performClick()
        waitText(AppStart.string(R.string.garage_europrotocol))
        tap(R.string.garage_europrotocol)
    }

    /** Answers an eligibility question by its chip ("question answer" is the chip's description). */
    private fun answer(question: Int, yes: Boolean) {
        val answer = AppStart.string(if (yes) R.string.europrotocol_yes else R.string.europrotocol_no)
        val node = compose.onNode(hasContentDescription("${AppStart.string(question)} $answer"))
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** The eligibility answers of an accident that can be filed on paper without the police. */
    private fun answerEligible() {
        waitText(AppStart.string(R.string.europrotocol_b_injuries))
        answer(R.string.europrotocol_b_injuries, false)
        answer(R.string.europrotocol_b_two_vehicles, true)
        tap(R.string.europrotocol_yes)
        answer(R.string.europrotocol_b_insured, true)
        answer(R.string.europrotocol_b_disagree, false)
        waitText(AppStart.string(R.string.europrotocol_b_can_file))
    }

    private fun toDriverA() {
        tap(R.string.europrotocol_b_paper)
        tap(R.string.europrotocol_single_phone)
        compose.onNode(hasSetTextAction() and hasText(AppStart.string(R.string.europrotocol_street))).performTextInput("Москва, Ленинский проспект, 10")
        tap(R.string.europrotocol_complete_a)
        waitText(AppStart.string(R.string.europrotocol_import_details))
    }

    @Test
    fun stagesRunInOrderAndTheDraftIsRestored() {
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
    fun injuredAnswerOffersTheEmergencyCall() {
        openWizard()
        waitText(AppStart.string(R.string.europrotocol_b_injuries))
        answer(R.string.europrotocol_b_injuries, true)
        tap(R.string.europrotocol_dial)
        val dial = checkNotNull(shadowOf(app.get()).nextStartedActivity)
        assertEquals(Intent.ACTION_DIAL to "tel:112", dial.action to dial.dataString)
    }

    @Test
    fun driverAIsFilledFromTheGarageAndTheScanAsksForTheCamera() {
        openWizard(); answerEligible(); toDriverA()
        tap(R.string.europrotocol_import_details)
        tap(R.string.europrotocol_import_use_documents)
        AppStart.waitFor(compose) { count("XTA21790000000001") > 0 }
        tap(R.string.europrotocol_scan)
        AppStart.waitFor(compose) { shadowOf(app.get()).lastRequestedPermission != null }
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(app.get()).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun ownerInvitesAndTheGuestOpensTheLink() {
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
        assertEquals(1, count(AppStart.string(R.string.europrotocol_invite_send)))
    }

    @Test
    fun photoIsTakenWithTheSystemCameraWhereTheInAppOneIsUnavailable() {
        openWizard(); answerEligible(); toDriverA()
        tap(R.string.europrotocol_complete_b)
        tap(R.string.europrotocol_draw)
        tap(R.string.europrotocol_photos_next)
        tap("Сделать снимок")
        // CameraX has no camera here: the camera page offers the system camera app.
        waitText("Камера недоступна")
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
    }

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
}
