/*
 * Runs the garage's vehicle flows through `MainActivity` on a Russian-locale phone. Each test
 * starts from a fresh install, with notification permission granted and a validated network,
 * signed in and on an online `Ready` garage. `addVehicle` and `orderCheck` build on each other:
 * the first saves a Lada Vesta and waits for its page, the second orders its check with consent
 * and returns the pending job id read from `VehicleCheckArchive`. The tests then open results by
 * deep link or by the reconcile notice, price a year from listings added to the shared
 * `GarageRoutes`, read legacy reports, withdraw consent and recognise a photo in two editors.
 */
package ru.rennono.inucar.garage

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.feature.dossier.VehicleCheckReconcileWorker
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.stubs.GarageRoutes
import ru.rennono.inucar.ui.formatNumber
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.dossier.VehicleCheckArchive
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/** The open vehicle check from a garage vehicle's page, against the stand-in: consent, pending, result. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "ru-rRU") // a phone in Russian: the app shows its Russian services (checks) then
class GarageCheckJobsTest {
    /**
     * An empty rule, because `AppStart.launch` creates the activity itself rather than the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        // Without this grant the reconcile test could find no notification to open.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The phone is online: its network is validated.
        AppStart.network()
        app = AppStart.launch()
        model = AppStart.model(app)
        AppStart.signIn(compose, model)
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        // `offlineLocal` false together with a `Ready` garage means the garage came from the
        // server, which the check and market flows need.
        AppStart.waitFor(compose) { (model.screen.value as? Screen.Account)?.let { !it.offlineLocal && it.garage is GarageContent.Ready } == true }
    }

    @After fun close() = AppStart.close(app)

    /**
     * Pass `substring = false` to require a node whose whole text matches. "Веста" then does not
     * match "Лада Веста".
     */
    private fun shown(text: String, substring: Boolean = true) =
        compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * The flow finishes on the saved vehicle's page, recognised by its check entry.
     */
    private fun addVehicle(make: String = "Лада", model: String = "Веста", vin: String = "XTA21790000000001") {
        compose.onNodeWithText(AppStart.string(R.string.profil_add_vehicle)).performScrollTo().performClick()
        compose.onNodeWithText(AppStart.string(R.string.vehicle_make)).performTextInput(make)
        compose.onNodeWithText(AppStart.string(R.string.vehicle_model)).performTextInput(model)
        compose.onNodeWithText("VIN").performTextInput(vin)
        compose.onNodeWithTag("vehicle-save").performScrollTo().performClick()
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_owned_check)) }
    }

    /** Adds a vehicle, orders its check with consent and returns the pending check's id. */
    private fun orderCheck(): String {
        addVehicle()
        compose.onNodeWithText(AppStart.string(R.string.garage_owned_check)).performScrollTo().performClick()
        AppStart.waitFor(compose) { compose.onAllNodes(hasTestTag("inucar-report-start")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("inucar-report-start").performScrollTo().performClick()
        AppStart.waitFor(compose) { compose.onAllNodes(hasTestTag("vehicle-check-consent-accept")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("vehicle-check-consent-accept").performScrollTo().performClick()
        // Keyed by the signed-in account's id, so it reads the same archive the app writes for
        // that account.
        val archive = VehicleCheckArchive(context, (model.screen.value as Screen.Account).handle.accountId)
        // Read off the main thread, never blocking it: the app's own writes run there.
        val id = java.util.concurrent.atomic.AtomicReference<String?>()
        // Polls every 200 ms until the archive's first open record carries a job id.
        val reader = CoroutineScope(Dispatchers.IO).launch {
            while (id.get() == null) { id.set(archive.openChecks().records.firstOrNull()?.jobId); delay(200) }
        }
        // `finally` cancels the poller even when the 30-unit wait fails, so no loop outlives the
        // test.
        try { AppStart.waitFor(compose, 30) { id.get() != null } } finally { reader.cancel() }
        // Non-null here, because the wait only returns once the reader has set an id.
        return id.get()!!
    }

    @Test
    fun anOwnedCheckIsOrderedWithConsentAndTheDeepLinkOpensItsResult() {
        val id = orderCheck()
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("inucar://check/$id")))
        AppStart.waitFor(compose, 30) { shown("Веста", substring = false) }
    }

    @Test
    fun theBackgroundReconcilePostsTheCheckReadyNoticeWhichOpensTheResult() {
        orderCheck()
        val account = (model.screen.value as Screen.Account).handle.accountId
        // The owner key is the SHA-256 of the lowercased account id's UTF-8 bytes. The unique work
        // name and the worker input below must both use this same value.
        val owner = sha256(account.lowercase().encodeToByteArray())
        val name = "vehicle-check-reconcile-$owner"
        // The app queues the reconcile; the test runs it as WorkManager would (its scheduler is the first test's in this JVM).
        AppStart.waitFor(compose) { WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get(5, TimeUnit.SECONDS).isNotEmpty() }
        // The worker is built directly with the owner key under `vehicle_check_owner` instead of
        // waiting for WorkManager to run it.
        val worker = VehicleCheckReconcileWorker(context, GarageTestCalls.parameters(context, Data.Builder().putString("vehicle_check_owner", owner).build()))
        val result = AtomicReference<ListenableWorker.Result?>()
        // `doWork` runs on IO, so the main thread stays free for the app's own writes while the
        // test waits.
        CoroutineScope(Dispatchers.IO).launch { result.set(worker.doWork()) }
        AppStart.waitFor(compose, 30) { result.get() != null }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // `first` throws if no notification was posted on `inucar_local_results`, which fails the
        // test.
        val notice = shadowOf(manager).allNotifications.first { it.channelId == "inucar_local_results" }
        // The notice's saved intent is replayed into the activity, as a tap on it would deliver.
        app.newIntent(shadowOf(notice.contentIntent).savedIntent)
        AppStart.waitFor(compose, 30) { shown("Веста", substring = false) }
    }

    @Test
    fun aYearPickedOnTheVehiclePageBringsItsMarketPriceAndListingLinks() {
        // Three 2019 E-Class listings at 3.1, 3.2 and 3.4 million; their median is 3,200,000, the
        // price the card must show.
        val offered = listOf(3_100_000L, 3_200_000L, 3_400_000L).map { GarageRoutes.Listing("Mercedes-Benz", "E-Class", 2019, it) }
        // `GarageRoutes.listings` is shared. The `finally` below removes these entries so other
        // tests see the list without them.
        GarageRoutes.listings += offered
        try {
            // A Mercedes E-Class's VIN suggests its model years; the editor has no year field.
            addVehicle("Mercedes-Benz", "E-Class", "WDD2130421A123456")
            AppStart.waitFor(compose) { compose.onAllNodes(hasTestTag("garage-market-year")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("garage-market-year").performScrollTo()
            compose.onNodeWithText("2019").performClick()
            // The year is saved; the card asks the market-price jobs (the median of the listed analogs) and lists the searches for that year.
            AppStart.waitFor(compose, 30) { shown(AppStart.string(R.string.vehicle_rubles, formatNumber(3_200_000L))) }
            assertTrue(shown(AppStart.string(R.string.garage_vehicle_year, 2019)))
            compose.onNodeWithText("www.avito.ru").performScrollTo().performClick()
            // The listing search opened outside the app ends with the picked year.
            assertTrue(shadowOf(app.get()).nextStartedActivity.dataString!!.endsWith("2019"))
        } finally {
            // Removes exactly the three added entries, whatever else the list holds.
            GarageRoutes.listings -= offered.toSet()
        }
    }

    @Test
    fun legacyVinReportsAreReadFromTheServer() {
        addVehicle()
        compose.onNodeWithText(AppStart.string(R.string.garage_legacy_title)).performScrollTo().performClick()
        // The stand-in keeps no legacy reports: the screen ends empty, not unavailable.
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_legacy_empty)) }
        // An empty list is its own state; the unavailable text must not appear alongside it.
        assertTrue(!shown(AppStart.string(R.string.garage_check_unavailable)))
    }

    @Test
    fun checkConsentIsWithdrawnFromProfileSettings() {
        orderCheck()
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(R.string.profil_settings))).performClick()
        AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(R.string.profil_privacy_settings))).performClick()
        // The archived consent shows first; revoking waits for the server's answer (the button is off meanwhile).
        val revoke = hasText(AppStart.string(R.string.garage_consent_revoke)) and isEnabled()
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_consent_active)) && compose.onAllNodes(revoke).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(revoke).performScrollTo().performClick()
        // The absent state shows only after the revoke went through.
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_consent_absent)) }
    }

    @Test
    fun aPhotoFillsMakeModelAndBodyThroughTheServer() = recognizeAPhoto {
        compose.onNodeWithText(AppStart.string(R.string.profil_add_vehicle)).performScrollTo().performClick()
    }

    @Test
    fun theProfilesVehicleEditorAsksTheServerToo() = recognizeAPhoto {
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        compose.onNode(hasContentDescription(AppStart.string(R.string.profil_add_vehicle), substring = true)).performClick()
        // The profile path also calls `AppStart.vehicleEditor` before the shared steps run.
        AppStart.vehicleEditor(compose)
    }

    private fun recognizeAPhoto(openEditor: () -> Unit) {
        val photo = java.io.File(context.cacheDir, "car.jpg")
        // Writes a blank 640×480 RGB JPEG to the cache, a real image file for the picker to
        // return.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo)
        openEditor()
        compose.onNodeWithText(AppStart.string(R.string.garage_photo_choose)).performScrollTo().performClick()
        // Captures the picker the button launched so that request can be answered.
        val pick = shadowOf(app.get()).nextStartedActivityForResult
        // Answers the picker with `RESULT_OK` and the file's URI, as a user's choice would.
        shadowOf(app.get()).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_recognition_start)) }
        AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(R.string.garage_recognition_start))).performClick()
        // Success text formatted with "Lada, Vesta", the make and model the recognition is
        // expected to return.
        AppStart.waitFor(compose, 30) { shown(AppStart.string(R.string.garage_recognition_success, "Lada, Vesta")) }
    }
}
