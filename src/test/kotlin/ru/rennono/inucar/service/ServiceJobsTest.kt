/*
 * Robolectric UI tests of the Service tab. Most tests call openTab: it starts MainActivity through
 * AppStart, signs in, writes the test car into the signed-in account's records and waits for the
 * hub. Other tests use garage and show instead: they build records in a temporary folder and
 * compose one screen in a bare ComponentActivity, under a ServiceHost the test controls. Either
 * path sets the shared records and books that later steps read. After a UI action, a test reads
 * the book back from storage through saved, or answers the activity the app started, found through
 * started. The After hook closes whichever activity was opened.
 */
package ru.rennono.inucar.service

import ru.rennono.inucar.papers.freshFileProviders
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.graphics.pdf.content.PdfPageTextContent
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import android.hardware.biometrics.BiometricManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.core.content.FileProvider
import org.robolectric.android.controller.ActivityController
import org.robolectric.Robolectric
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.ui.GarageFileProvider
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.InUCarViewModel
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.produceState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.service.BookList
import ru.rennono.inucar.feature.service.BookRow
import ru.rennono.inucar.feature.service.detailingList
import ru.rennono.inucar.feature.service.int
import ru.rennono.inucar.feature.service.repairList
import ru.rennono.inucar.feature.service.visitList
import ru.rennono.inucar.feature.service.mileageList
import ru.rennono.inucar.feature.service.LocalServiceHost
import ru.rennono.inucar.feature.service.ServiceBookCollector
import ru.rennono.inucar.feature.service.ServiceBookState
import ru.rennono.inucar.feature.service.ServiceBooks
import ru.rennono.inucar.feature.service.ServiceHost
import ru.rennono.inucar.feature.service.TechnicalRepairsScreen
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.feature.tryon.TryOnVehicleFields
import ru.rennono.inucar.ui.wiring.TryOnWiring

/** The Service tab's jobs from MainActivity's Service tab: the hub, the log, the detailing passport, repairs, the reference, attachments, reminders, work orders. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "ru-w400dp-h1600dp")
class ServiceJobsTest {
    /**
     * Holds the storage directory for garage, so records made there go away after each test.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * An empty compose rule: it attaches to whichever activity the test launches, MainActivity or
     * the bare ComponentActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The vehicle id every test writes and reads. Inside openTab, the parameter named car shadows
     * it, so the id is this.car there.
     */
    private val car = "11111111-1111-1111-1111-111111111111"
    private lateinit var records: LocalRecords
    private lateinit var books: ServiceBooks
    private lateinit var activity: Activity
    /**
     * Set only by show and closed by the After hook. It stays null in tests that open
     * MainActivity.
     */
    private var scenario: ActivityScenario<ComponentActivity>? = null

    private var app: ActivityController<MainActivity>? = null
    private lateinit var model: InUCarViewModel

    @After fun close() { scenario?.close(); app?.let(AppStart::close) }

    /** Signs in on the real MainActivity, puts [car] in the garage and opens the Service tab's hub. */
    private fun openTab(vin: String? = null, car: JsonObject = vehicle, shows: String = "LADA Vesta", before: () -> Unit = {}) {
        // FileProvider keeps each authority's roots in a static map; every Robolectric test has new app directories.
        freshFileProviders()
        // The app start must come up and the install must be fresh before launch, so no state left
        // over from another test reaches the sign-in.
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch().also { activity = it.get() }
        model = AppStart.model(app!!)
        AppStart.signIn(compose, model)
        // Only signing in yields the account's records, so they and books are taken after signIn.
        records = model.records.value!!
        books = ServiceBooks(records)
        // With a VIN, the car's JSON gains or replaces its "vin" key before the upsert; otherwise
        // the given JSON is written unchanged.
        compose.background({ records.upsert("vehicle", this.car, vin?.let { JsonObject(car + ("vin" to JsonPrimitive(it))) } ?: car) })
        // Waits until the garage is Ready and lists this.car, so the hub opens on this car rather
        // than on an empty garage.
        AppStart.waitFor(compose) { (model.garage.value as? GarageContent.Ready)?.vehicles?.any { it.id == this.car } == true }
        // Runs after the car is in the garage but before the tab is opened. Data stored here is
        // therefore in place when the hub first reads it.
        before()
        compose.onNodeWithTag("personal-tab-Service").performClick()
        // Waits for the given text through plain, so a label with no-break or thin spaces still
        // matches.
        AppStart.waitFor(compose) { compose.onAllNodes(plain(shows)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Clicks [matcher]'s node once it is shown: pages read their books on background threads. */
    private fun click(matcher: SemanticsMatcher) {
        // Without this wait, onNode would fail on a node that is about to appear.
        AppStart.waitFor(compose) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).performClick()
    }

    private fun click(text: String) = click(hasText(text))

    /**
     * Hub tiles are reached by their visible title, the same way as any other button.
     */
    private fun tile(title: String) = click(title)

    /** The main looper is paused under Robolectric: work posted to it (a coroutine back from IO, an effect) runs only when it is idled. */
    private fun until(condition: () -> Boolean) = AppStart.waitFor(compose, 20, condition)
    /**
     * Read when show composes its content, so a test must replace it before calling show.
     */
    private var host = ServiceHost()

    private val vehicle = buildJsonObject { put("brand", "LADA"); put("modelName", "Vesta"); put("mileageKm", 42_000) }

    /** The repairs screen alone, with records of its own (the papers lock is the host's). */
    private fun garage() = runBlocking {
        // Records of their own under the temporary folder with a fixed account id. MainActivity is
        // never started on this path.
        records = LocalRecords(folder.root, "0b5c52ad-97a4-4d3e-8f3e-1f6c3a0c2d11")
        records.upsert("vehicle", car, vehicle)
        books = ServiceBooks(records)
    }

    private fun show(content: @Composable () -> Unit) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // ActivityScenario can launch only an activity the package manager knows, so the bare
        // ComponentActivity is registered first.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            activity = it
            it.setContent { CompositionLocalProvider(LocalServiceHost provides host) { content() } }
        }
        compose.waitForIdle()
    }

    /** The section as the Service tab collects it. */
    @Composable
    private fun section(name: String) = produceState<ServiceBookState>(ServiceBookState.Loading) {
        // Starts as Loading and then holds each state that ServiceBookCollector builds from the
        // observed section, as the Service tab does.
        books.observe(name).collect(ServiceBookCollector(true, car, name, books, this))
    }.value

    /**
     * Joins a node's text and content description. Each newline, tab, no-break, narrow no-break or
     * thin space then becomes a plain space before a substring match. One such character turns
     * into one space, so runs of spaces are not merged.
     */
    private fun plain(text: String) = SemanticsMatcher("plain text '$text'") { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            .any { it.replace(Regex("[\\s\\u00A0\\u202F\\u2009]"), " ").contains(text) }
    }


    /**
     * Reads the section from storage rather than the screen, so a pass means the row was written.
     * Its rows for the test car go to ok.
     */
    private fun saved(name: String, list: BookList, ok: (List<BookRow>) -> Boolean) = compose.background({ books.read(name).items(list, car) }, ok)

    @Test
    fun hubShowsTheCarAndItsTiles() {
        openTab()
        listOf("Сервисная книжка", "Детейлинг", "Ремонт", "Справочник ТО и расходников", "Памятка", "Код краски", "Расходы", "Заказ-наряды")
            .forEach { compose.onNodeWithText(it) }
    }

    @Test
    fun hubTellsAVinThatIsNotRecognized() {
        // A five-character VIN, too short to be decoded, makes the hub show its warning.
        openTab(vin = "XTA21")
        AppStart.waitFor(compose) { compose.onAllNodesWithText("VIN не распознан, проверьте его в карточке автомобиля").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun hubOffersTheMakeAndModelTheTryOnRecognized() {
        // A car without make and model; the try-on side has stored what it recognized on a photo.
        openTab(car = buildJsonObject { put("mileageKm", 42_000) }, shows = "Автомобиль без названия") {
            // The hint is stored under the signed-in account through the before hook, ahead of the
            // hub's first read of it.
            TryOnWiring.vehicleHints(activity).remember(records.accountId!!, TryOnVehicleFields(make = "Kia", model = "Rio"))
        }
        AppStart.waitFor(compose) { compose.onAllNodes(plain("Подставить данные: Kia Rio")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The hub loads the car's VIN through the garage, which decodes it on the phone and writes what it found to the dossier. */
    @Test
    fun hubDecodesTheVinIntoTheDossier() {
        openTab(vin = "XTAGFL110LY123456")
        // The dossier section, as text, must hold the decode heading and the maker and plant the
        // test expects for this full VIN.
        compose.background({ records.section("dossier").toString() }) { it.contains("Разбор VIN") && it.contains("LADA (АвтоВАЗ)") && it.contains("Тольятти") }
    }

    @Test
    fun serviceLogAddsAVisit() {
        openTab()
        tile("Сервисная книжка")
        click(plain("Добавить визит"))
        click("Моторное масло")
        click("Сохранить")
        // One visit with engine oil picked and saved must show up in the stored visits of the car.
        saved("service", visitList) { it.isNotEmpty() }
    }

    @Test
    fun serviceLogSetsItsOwnPlanAndMarksTheMileage() {
        openTab()
        tile("Сервисная книжка")
        click(plain("Добавить визит"))
        click("Моторное масло")
        click("Сохранить")
        click("Изменить интервал")
        compose.onNode(hasSetTextAction() and hasText("Интервал, км")).performTextReplacement("7500")
        click("Сохранить")
        // The interval typed on the screen must land in the stored plan as 7 500 km.
        compose.background({ books.read("service").plan(car) }) { it?.intervalKm == 7_500 }
        // The mileage card is one button, "Отметить пробег".
        click(SemanticsMatcher("mark mileage") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Отметить пробег" })
        compose.onNode(hasSetTextAction() and hasText("Показания одометра, км")).performTextReplacement("43500")
        click("Сохранить")
        // The mark is checked among the stored mileage rows, not just on the card.
        saved("service", mileageList) { rows -> rows.any { it.item.int("mileageKm") == 43_500 } }
    }

    /** A mileage mark of a car that is not in the garage is still written, without a mileage to raise. */
    @Test
    fun mileageOfACarNotInTheGarageIsStillSaved() = runBlocking<Unit> {
        garage()
        val other = "22222222-2222-2222-2222-222222222222"
        // The mark belongs to a vehicle that was never upserted, and updateOdometer is on. The
        // save must still succeed even though there is no car whose mileage it could raise.
        books.save(mileageList, "33333333-3333-3333-3333-333333333333", false, buildJsonObject {
            put("vehicleID", other); put("markedAt", "2026-03-01T10:00:00Z"); put("mileageKm", 43_500)
        }, updateOdometer = true)
        // single() also proves that exactly one mark was stored for that vehicle.
        assertEquals(43_500, books.read("service").items(mileageList, other).single().item.int("mileageKm"))
    }

    @Test
    fun detailingPassportAddsARecord() {
        openTab()
        tile("Детейлинг")
        click("Добавить первую запись")
        click("Сохранить в историю")
        // Saving the first record without filling any field still writes a row.
        saved("detailing", detailingList) { it.isNotEmpty() }
    }

    @Test
    fun repairsRecordStatusAndMileage() {
        openTab()
        tile("Ремонт")
        click(plain("Тормозные колодки"))
        compose.onNode(hasSetTextAction() and hasText("Пробег, км")).performTextReplacement("40000")
        click("Сохранить")
        // singleOrNull requires exactly one stored repair, and it must carry the typed 40 000 km.
        saved("repairs", repairList) { it.singleOrNull()?.item?.int("mileageKm") == 40_000 }
    }

    /** A phone with a camera takes a photo for the brake pads' repair record. */
    private fun takeRepairPhoto() {
        // Without this feature the photo option is not offered, so the flow could not reach the
        // camera.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // The manifest's provider of camera files, as the phone has it (Robolectric creates providers only when asked).
        Robolectric.buildContentProvider(GarageFileProvider::class.java)
            .create(ProviderInfo().apply { authority = "ru.rennono.inucar.garage.photos"; grantUriPermissions = true })
        // The provider is created above before the repair is opened, so URIs for its authority
        // resolve when the camera is started.
        tile("Ремонт")
        click(plain("Тормозные колодки"))
        click("Добавить документ")
        click("Сделать фото")
    }

    @Test
    fun repairPhotoFromTheCameraIsAttached() {
        openTab()
        takeRepairPhoto()
        // The camera request the app started; its intent is what the result must answer.
        val camera = compose.cameraStarted(activity)
        // The app creates the target file before it starts the camera. single() fails if there is
        // no file or more than one.
        val shot = activity.cacheDir.resolve("garage-camera/service").listFiles()!!.single()
        // Writes an 8×8 JPEG into that file, as a camera would, so the attachment is a readable
        // image.
        shot.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // RESULT_OK with an empty Intent: the picture is already in the file, so no data comes
        // back with it.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        saved("repairs", repairList) { it.singleOrNull()?.item?.get("attachments")?.jsonArray?.isNotEmpty() == true }
    }

    /** A phone with a camera but no app to take the picture: the paper is not added, and the app stays up. */
    @Test
    fun repairPhotoWithoutACameraAppTellsItFailed() {
        openTab()
        // With this switch, Robolectric throws ActivityNotFoundException when no activity resolves
        // the intent. The app must handle that and show its failure message instead of crashing.
        shadowOf(activity.application).checkActivities(true)
        takeRepairPhoto()
        until { compose.onAllNodes(plain("Не удалось прочитать файл")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun repairDocumentsOpenBehindThePapersLock() {
        garage()
        // Each unlock request's reply callback is kept, so the test answers the requests in order.
        val replies = mutableListOf<(Boolean) -> Unit>()
        host = ServiceHost(papersLocked = true, unlockPapers = { _, reply -> replies += reply })
        // The repairs screen is composed alone with the locked host, so the lock is reached
        // without MainActivity.
        show { TechnicalRepairsScreen(books, section("repairs"), car, 42_000, {}, {}, {}) }
        click(plain("Тормозные колодки"))
        until { replies.isNotEmpty() }
        // The lock answers on the main thread, as the papers lock does.
        compose.runOnIdle { replies.last()(false) }
        compose.onNodeWithText("Документы закрыты").assertExists()
        compose.onNodeWithText("Открыть").performClick()
        // Opening again must ask the lock a second time, not reuse the first answer.
        until { replies.size > 1 }
        compose.runOnIdle { replies.last()(true) }
        compose.onNodeWithText("Добавить документ").performClick()
        // After the accepted reply, the file picker option appears.
        compose.onNodeWithText("Выбрать файл").assertExists()
    }

    /** A word document's text, behind the papers lock of MainActivity, opened in another app as the original. */
    @Test
    fun repairDocumentPreviewAndOriginalBehindThePapersLock() {
        openTab()
        // commit writes the setting at once, so it is stored before the repairs screen checks
        // whether the papers need unlocking.
        activity.getSharedPreferences("papers_privacy", 0).edit().putBoolean("requires_unlock", true).commit()
        // A phone with a screen lock and no fingerprint: the papers open with the device credential.
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // No biometric can authenticate, so the unlock falls back to the screen-lock confirmation,
        // which the test then answers.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        Robolectric.buildContentProvider(GarageFileProvider::class.java)
            .create(ProviderInfo().apply { authority = "ru.rennono.inucar.garage.photos"; grantUriPermissions = true })
        tile("Ремонт")
        click(plain("Тормозные колодки"))
        // The papers stay closed until the person confirms the screen lock.
        AppStart.waitFor(compose) { compose.onAllNodesWithText("Документы закрыты").fetchSemanticsNodes().isNotEmpty() }
        click("Открыть")
        // The confirmation answers RESULT_OK with no data, as a confirmed screen lock does.
        shadowOf(activity).receiveResult(started("android.app.action.CONFIRM_DEVICE_CREDENTIAL").intent, Activity.RESULT_OK, null)
        click("Добавить документ")
        click("Выбрать файл")
        val picker = started(Intent.ACTION_OPEN_DOCUMENT)
        val file = activity.cacheDir.resolve("garage-camera/ТО.docx").apply { parentFile!!.mkdirs() }
        // A minimal word document: one zip entry holding a single paragraph of text.
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry("word/document.xml"))
            it.write("""<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body><w:p><w:r><w:t>Акт приёмки 4711</w:t></w:r></w:p></w:body></w:document>""".toByteArray())
        }
        val uri = FileProvider.getUriForFile(activity, "ru.rennono.inucar.garage.photos", file)
        // Returns the file to the app as if the person had picked it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        click(plain("ТО.docx"))
        // The preview shows the paragraph's text, which comes from the document XML.
        AppStart.waitFor(compose) { compose.onAllNodes(plain("Акт приёмки 4711")).fetchSemanticsNodes().isNotEmpty() }
        click("Открыть оригинал")
        // The original is handed to another app with the word document MIME type.
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", started(Intent.ACTION_VIEW).intent.type)
    }

    /** A two-page PDF of a repair pages through its preview (the phone's renderer is a plain stand-in here). */
    @Test
    @Config(shadows = [TwoPagePdf::class, TwoPagePdf.Page::class])
    fun repairPdfPagesThroughItsPreview() {
        openTab()
        Robolectric.buildContentProvider(GarageFileProvider::class.java)
            .create(ProviderInfo().apply { authority = "ru.rennono.inucar.garage.photos"; grantUriPermissions = true })
        tile("Ремонт")
        click(plain("Тормозные колодки"))
        click("Добавить документ")
        click("Выбрать файл")
        val picker = started(Intent.ACTION_OPEN_DOCUMENT)
        // Only a PDF header and end marker are written. TwoPagePdf ignores the content and reports
        // two pages.
        val file = activity.cacheDir.resolve("garage-camera/Счёт.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4\n%%EOF\n") }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(activity, "ru.rennono.inucar.garage.photos", file)))
        click(plain("Счёт.pdf"))
        // onNode needs exactly one match. The enabled, clickable node beside the "1 of 2" label is
        // taken as the forward control.
        val next = hasClickAction() and isEnabled() and hasAnySibling(hasText("Страница 1 из 2"))
        click(next)
        AppStart.waitFor(compose) { compose.onAllNodes(hasText("Страница 2 из 2")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The next activity the app starts for a result with [action] (other requests may come first). */
    private fun started(action: String): ShadowActivity.IntentForResult {
        var found: ShadowActivity.IntentForResult? = null
        AppStart.waitFor(compose) {
            // Each nextStartedActivityForResult call removes one request and returns null once
            // none remain, which ends the sequence. Requests with other actions that come first
            // are consumed and lost.
            found = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action == action }
            found != null
        }
        // waitFor returns only once found is set, so the non-null assertion holds when it returns.
        return found!!
    }

    @Test
    fun referenceCopiesAPartNumberOfTheGarageCar() {
        openTab()
        tile("Справочник ТО и расходников")
        // The car shows before the bundled tables are read; the part numbers come with them.
        val copy = plain("Скопировать номер 2 1 0 8")
        AppStart.waitFor(compose) { compose.onAllNodes(copy).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(copy).performClick()
        // The clipboard gets the full part number without the spaces that the button's label
        // shows.
        assertEquals("21080101200582", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text)
    }

    @Test
    fun reminderLinkOpensTheLogAndItsReminderSettings() {
        openTab()
        // The link is delivered as a new intent to the running MainActivity, not through a fresh
        // launch.
        app!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("inucar://documents/service")))
        AppStart.waitFor(compose) { compose.onAllNodesWithText("Напоминания").fetchSemanticsNodes().isNotEmpty() }
        // A log opened by its link shows a close button.
        compose.onNodeWithText("Закрыть").assertExists()
        // The person has allowed notifications; the reminder switch changes the stored setting.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val settings = ReminderScheduler.get(activity).settings
        val before = settings.value.service
        click("Напоминать о ТО")
        // The stored setting must change from its earlier value, whichever way the switch goes.
        AppStart.waitFor(compose) { settings.value.service != before }
    }

    @Test
    fun reminderLinkOpensTheDetailingPassportThatBackLeaves() {
        openTab()
        app!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("inucar://documents/detailing")))
        AppStart.waitFor(compose) { compose.onAllNodesWithText("Добавить первую запись").fetchSemanticsNodes().isNotEmpty() }
        // As on the log opened by its link: no Back button of its own, the dialog's Back leaves.
        compose.onNodeWithText("Назад").assertDoesNotExist()
        // The dialog's Back is pressed directly, since the page has no Back button of its own.
        compose.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        // The passport's title disappearing means Back left the page.
        AppStart.waitFor(compose) { compose.onAllNodesWithText("Паспорт детейлинга").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun workOrdersShelfOpensFromTheHub() {
        openTab()
        tile("Заказ-наряды")
        // More than one node with this title means the shelf opened over the hub's tile of the
        // same name.
        AppStart.waitFor(compose) { compose.onAllNodesWithText("Заказ-наряды").fetchSemanticsNodes().size > 1 }
    }
}

/** The phone's PDF renderer as a plain stand-in: every document has two blank pages. */
@Implements(PdfRenderer::class)
class TwoPagePdf {
    /**
     * The real renderer is kept, because each page's constructor takes it.
     */
    @RealObject private lateinit var renderer: PdfRenderer

    /**
     * Replaces the native constructor; the descriptor is closed right away because nothing reads
     * it.
     */
    @Implementation fun __constructor__(input: ParcelFileDescriptor) = input.close()
    @Implementation fun getPageCount() = 2
    /**
     * Page's constructor is not public, so reflection builds it with this renderer and the index.
     * Its own shadow below then does nothing.
     */
    @Implementation fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java, ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.javaPrimitiveType, index),
    )
    @Implementation fun close() {}

    @Implements(PdfRenderer.Page::class)
    class Page {
        @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {}
        /**
         * Every page measures 60 by 80. render draws nothing, and there is no text to extract.
         */
        @Implementation fun getWidth() = 60
        @Implementation fun getHeight() = 80
        @Implementation fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {}
        @Implementation fun getTextContents(): List<PdfPageTextContent> = emptyList()
        @Implementation fun close() {}
    }
}
