/*
 * Drives the whole app through MainActivity under Robolectric and the Compose test rule to check
 * the papers shelf's user flows. The flows covered are a policy with a PDF that is shown and
 * shared, a manual work order, the lock that asks for the device credential, the policy reminder
 * setting, a deep link to the policy, the garage's live entry, and, for a signed-in account, a
 * synced signed order with an accident notice. Every test starts from start(), which waits until
 * the guest screen and its records are ready, and most reach the shelf through openShelf().
 * Pickers, choosers and credential prompts are answered through the activity shadow's queue of
 * started activities, not through any real screen.
 */
package ru.rennono.inucar.papers

import android.app.Activity
import android.app.KeyguardManager
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.IOException
import android.hardware.biometrics.BiometricManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.saveVehicle
import ru.rennono.inucar.feature.account.AppContentPolicy
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen
import java.time.Instant
import ru.rennono.inucar.feature.papers.contracts.SignedWorkOrder
import ru.rennono.inucar.feature.papers.contracts.signedOrderPayload
import ru.rennono.inucar.feature.papers.documents.AccidentNotice
import ru.rennono.inucar.feature.papers.documents.accidentArchiveScope
import ru.rennono.inucar.feature.papers.documents.writeAccidentNotice
import ru.rennono.inucar.feature.papers.documents.PapersRepository
import ru.rennono.inucar.feature.papers.documents.RoadType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.ui.wiring.AccountWiring

/** The papers' jobs from MainActivity: the garage's vehicle page opens the shelf, as a guest on the device records. */
@RunWith(AndroidJUnit4::class)
class PapersJobsTest {
    /**
     * An empty compose rule owns no activity: it finds the compose hierarchy of the activity that
     * start() launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Controller of the launched activity. Tests reach the live activity and its shadow through
     * app.get(), and close() tears it down after each test.
     */
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel

    /**
     * Every setup step, including the opt-in flag, runs before AppStart.launch(), so the activity
     * starts with that state already in place.
     */
    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        freshFileProviders()
        // The owner opted in to Russian services (Profile settings), so the shelf offers the OSAGO policy.
        AppContentPolicy.get(androidx.test.core.app.ApplicationProvider.getApplicationContext()).russianServicesOptIn = true
        app = AppStart.launch()
        model = AppStart.model(app)
        // records is null until the guest's store is ready. Tests that read model.records.value!!
        // rely on this wait having passed.
        AppStart.waitFor(compose) { model.screen.value is Screen.Guest && model.records.value != null }
    }

    @After fun close() = AppStart.close(app)


    /**
     * hasText matches the whole text here, so this counts only exact matches. Zero means absent,
     * and the count serves both waits and assertions.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * Resolves the resource through AppStart.string and taps the first node showing that text.
     */
    private fun tap(id: Int) = tap(AppStart.string(id))

    /**
     * When several nodes share the text, the first one in the hierarchy is the one clicked, after
     * AppStart.onScreen has handled it.
     */
    private fun tap(text: String) {
        AppStart.onScreen(compose, compose.onAllNodes(hasText(text))[0]).performClick()
    }

    /**
     * Polls until at least one node shows the resource's text, giving up after the given number of
     * seconds (15 by default).
     */
    private fun waitText(id: Int, seconds: Int = 15) = AppStart.waitFor(compose, seconds) { count(AppStart.string(id)) > 0 }

    /** The shelf of a guest's vehicle in the device records, opened from its page on the Garage tab. */
    private fun openShelf() {
        // The page and the garage list show this vehicle as "Лада Веста", which is the text the
        // waits below look for.
        val info = VehicleInfo(brand = "Лада", modelName = "Веста", vin = "XTA21790000000001")
        // Saved off the main thread under a random id, so each test works on a new vehicle.
        AppStart.offMain(compose) { model.records.value!!.saveVehicle(UUID.randomUUID().toString(), info, VehicleInfo(), true, false, null) }
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        AppStart.waitFor(compose) { count("Лада Веста") > 0 }
        compose.onNodeWithText("Лада Веста").performClick()
        // The shelf entry appears only once the vehicle page has opened, so it is awaited before
        // the tap.
        waitText(R.string.papers_entry_contents)
        tap(R.string.papers_entry_contents)
        // The storage label appearing is what marks the shelf as open.
        waitText(R.string.papers_storage)
    }

    /** Answers the app's pending OPEN_DOCUMENT (or photo picker) request with [file]. */
    private fun pick(file: File) {
        // Idling first lets the click that asked for the picker run, so its request is already
        // queued. checkNotNull fails the test if nothing was started.
        compose.waitForIdle()
        val started = checkNotNull(shadowOf(app.get()).nextStartedActivityForResult)
        // Replies to that same request intent with RESULT_OK and the file's URI as the data, as a
        // picker would.
        shadowOf(app.get()).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    @Test
    fun shelfKeepsAPolicyWithItsPdfShowsAndSharesIt() {
        openShelf()
        // All three sections must be listed before the policy is opened.
        listOf(R.string.papers_registration, R.string.papers_orders, R.string.papers_storage).forEach { waitText(it) }
        tap(R.string.papers_policy)
        // The empty number field is found by its label text combined with the set-text action.
        compose.onNode(hasSetTextAction() and hasText(AppStart.string(R.string.papers_policy_number))).performTextInput("0123456789")
        tap(R.string.papers_add_file)
        // A tiny file with only a PDF header, one empty object and the end marker, written to the
        // cache directory.
        pick(File(app.get().cacheDir, "policy.pdf").apply { writeBytes("%PDF-1.4\n1 0 obj <<>> endobj\n%%EOF".toByteArray()) })
        tap(R.string.papers_save)
        waitText(R.string.papers_show)
        tap(R.string.papers_show)
        waitText(R.string.papers_share)
        tap(R.string.papers_share)
        // The chooser opens once the PDF is written on a background thread.
        var chooser: Intent? = null
        // The shadow queue can hold other started activities, so entries are drained until the
        // first chooser turns up. Drained entries are discarded, and only the chooser is checked.
        AppStart.waitFor(compose) {
            chooser = generateSequence { shadowOf(app.get()).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The chooser must wrap a single ACTION_SEND of type application/pdf.
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        tap(R.string.papers_close)
        // Edit, remove and confirm take the policy off the shelf, after which the shelf shows the
        // empty-policy prompt again.
        tap(R.string.papers_edit)
        tap(R.string.papers_policy_remove)
        tap(R.string.papers_remove)
        waitText(R.string.papers_policy_promise)
    }

    @Test
    fun manualWorkOrderIsSavedAndOpened() {
        openShelf()
        // Opens the orders section and starts a new manual order; its name field is found by its
        // label.
        tap(R.string.papers_orders)
        tap(R.string.papers_orders_add)
        compose.onNode(hasSetTextAction() and hasText(AppStart.string(R.string.papers_orders_name))).performTextInput("Замена ремня ГРМ")
        tap(R.string.papers_save)
        // The shelf lists the order once the save ends; until then the editor's own field holds the title.
        AppStart.waitFor(compose) { compose.onAllNodes(hasText("Замена ремня ГРМ") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        tap("Замена ремня ГРМ")
        waitText(R.string.papers_edit)
        // After the order opens, exactly one node carries the title.
        assertEquals(1, count("Замена ремня ГРМ"))
    }

    @Test
    fun lockTurnedOnAsksForTheDeviceCredential() {
        openShelf()
        tap(R.string.papers_storage)
        // Turns the lock on from the storage page, waits for its summary, then backs out to the
        // vehicle page.
        tap(R.string.papers_lock_label)
        waitText(R.string.papers_lock_summary)
        app.get().onBackPressedDispatcher.onBackPressed()
        tap(R.string.papers_back)
        // A phone with a screen lock and no enrolled biometrics.
        shadowOf(app.get().getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(app.get().getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // The vehicle page's entry now reads "under lock"; opening it asks for the device code.
        tap(R.string.papers_under_lock)
        // The credential prompt may start after a delay. peek polls for it without taking it off
        // the queue, so the next line can read it.
        AppStart.waitFor(compose) { shadowOf(app.get()).peekNextStartedActivityForResult() != null }
        val credential = shadowOf(app.get()).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.intent.action)
        // While the prompt is unanswered, the shelf stays closed.
        assertEquals(0, count(AppStart.string(R.string.papers_storage)))
        // A RESULT_OK reply stands for a correct code, and the shelf then opens.
        shadowOf(app.get()).receiveResult(credential.intent, Activity.RESULT_OK, Intent())
        waitText(R.string.papers_storage)
    }

    @Test
    fun policyReminderSettingIsTurnedOnFromTheStoragePage() {
        // The permission is granted before anything else, and the setting is checked to start off.
        // One tap on the storage page must then turn it on.
        shadowOf(app.get().application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val settings = AccountWiring.notificationSettings(app.get())
        assertEquals(false, settings.value.policy)
        openShelf()
        tap(R.string.papers_storage)
        tap(R.string.papers_reminder_enabled)
        AppStart.waitFor(compose) { settings.value.policy }
    }

    @Test
    fun osagoLinkOpensThePolicy() {
        // The vehicle and its policy are written straight into the records, with no previous
        // policy and no attachments, before the link arrives.
        val id = UUID.randomUUID().toString()
        AppStart.offMain(compose) {
            val records = model.records.value!!
            records.saveVehicle(id, VehicleInfo(brand = "Лада", modelName = "Веста"), VehicleInfo(), true, false, null)
            PapersRepository(records, id).saveRoad(RoadType.POLICY, null, buildJsonObject { put("number", "ХХХ 0123456789"); put("endDate", "2027-01-09") }, emptyMap())
        }
        // newIntent hands the view link to the running activity, the same way a deep link arrives
        // while the app is open.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("inucar://documents/osago")))
        // The policy view shows the year of the stored end date inside longer text, hence the
        // substring match.
        AppStart.waitFor(compose) { compose.onAllNodes(hasText("2027", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Exactly one close action on screen shows that the policy view is open.
        assertEquals(1, count(AppStart.string(R.string.papers_close)))
    }

    @Test
    fun garageLiveShowsTheJournalComingSoonOutsideADebugBuild() {
        // After leaving the shelf, the vehicle page's live entry leads to the journal's info text,
        // because this activity is not marked debuggable.
        openShelf()
        tap(R.string.papers_back)
        tap(R.string.garage_live_title)
        waitText(R.string.journal_info_body)
    }

    /** A signed-in account: signed studio orders arrive only through its sync. */
    @Test
    @Config(shadows = [UnreadablePdf::class])
    fun signedOrderFromSyncAndAccidentNoticeAreListedAndOpened() {
        // Signs in, then waits for the account id, which the accident archive path depends on.
        AppStart.signIn(compose, model)
        AppStart.waitFor(compose) { model.records.value?.accountId != null }
        val records = model.records.value!!
        val pdf = "%PDF-1.4\n1 0 obj <<>> endobj\n%%EOF".toByteArray()
        val vehicle = UUID.randomUUID()
        AppStart.offMain(compose) {
            records.saveVehicle(vehicle.toString(), VehicleInfo(brand = "Лада", modelName = "Веста", vin = "XTA21790000000001"), VehicleInfo(), true, false, null)
            // putPrivate returns the blob's hash. That hash is the order's file reference and,
            // with .pdf added, its file name in the payload.
            val sha = records.blobs.putPrivate(pdf)
            val order = SignedWorkOrder(UUID.randomUUID(), "Студия", "Н-7", 12_500, "Лада Веста", null, "XTA21790000000001", Instant.parse("2026-12-01T09:00:00Z"), "Иванов И.", sha)
            // Written in the shape account sync stores: a key, the item payload and a map from
            // file name to hash. The list beside the object names the blobs the record uses.
            records.update("contracts-contracts", order.requestId.toString()) {
                buildJsonObject {
                    put("key", "contracts"); put("item", signedOrderPayload(order, "$sha.pdf")); put("files", buildJsonObject { put("$sha.pdf", sha) })
                } to listOf(sha)
            }
        }
        val notice = AccidentNotice(UUID.randomUUID(), vehicle, Instant.parse("2026-12-02T08:30:00Z"))
        // The notice goes straight into this account's accident archive under noBackupFilesDir, as
        // a file named by its id with a .notice suffix.
        File(app.get().noBackupFilesDir, "papers_private/accidents/${accidentArchiveScope(records.accountId)}").apply { mkdirs() }
            .resolve("${notice.id}.notice").outputStream().use { writeAccidentNotice(it, notice, pdf) }
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        AppStart.waitFor(compose) { count("Лада Веста") > 0 }
        tap("Лада Веста")
        waitText(R.string.papers_entry_contents)
        tap(R.string.papers_entry_contents)
        // The folder lists the signed order (as account sync stores it) and the notice in the accident archive.
        waitText(R.string.papers_accident_notice)
        // A signed order's row reads as the studio name and the order number joined by " · ".
        tap("Студия · Н-7")
        waitText(R.string.papers_orders_signed_language)
        // The PDF itself renders through PdfRenderer, which can't run under Robolectric: refused as a
        // phone refuses a file it can't read, the view says so.
        waitText(R.string.papers_orders_signed_wait)
        app.get().onBackPressedDispatcher.onBackPressed()
        // The notice's PDF also meets the refusing renderer, so the file is reported as
        // unavailable. The notice's date is still shown, in long English form.
        tap(R.string.papers_accident_notice)
        waitText(R.string.papers_file_unavailable)
        assertEquals(1, count("2 December 2026"))
    }
}

/** PdfRenderer's native part can't run under Robolectric (it fails with an Error): it refuses the file instead. */
@Implements(PdfRenderer::class)
class UnreadablePdf {
    /**
     * Stands in for PdfRenderer's constructor. It closes the descriptor because no renderer will
     * own it, then throws the IOException a caller would get for an unreadable file.
     */
    @Implementation fun __constructor__(input: ParcelFileDescriptor) {
        input.close()
        throw IOException("no PDF renderer here")
    }
}
