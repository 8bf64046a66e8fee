/*
 * Robolectric tests that run the real MainActivity. Each test starts from a fresh install, signs
 * in, puts one vehicle in the garage and opens the expenses screen from the Service tab. It then
 * acts through keypad test tags and Russian texts, as the locale qualifier requires. Data is
 * seeded and read back through ExpenseRepository on the signed-in LocalRecords inside
 * compose.background, and every UI check waits for its node because the feed loads off the main
 * thread. The tests cover the month total, quick add, editing, duplicate warnings, camera, picker
 * and PDF receipts, CSV sharing, fuel economy and the ownership report.
 */
package ru.rennono.inucar.service

import ru.rennono.inucar.papers.freshFileProviders
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.stubs.GarageRoutes
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.feature.expenses.AccountExpensesHost
import ru.rennono.inucar.feature.expenses.Expense
import ru.rennono.inucar.feature.expenses.ExpenseCategory
import ru.rennono.inucar.feature.expenses.ExpenseFuel
import ru.rennono.inucar.feature.expenses.ExpenseRepository
import ru.rennono.inucar.feature.expenses.FuelGrade
import ru.rennono.inucar.feature.expenses.ownership.expensePreferences
import ru.rennono.inucar.feature.service.LocalServiceHost
import ru.rennono.inucar.feature.service.ServiceHost
import ru.rennono.inucar.feature.service.ServiceBooks
import ru.rennono.inucar.feature.service.visitList

/** The expense jobs, opened from the expenses tile of MainActivity's Service tab. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "ru-w400dp-h1600dp")
class ExpensesJobsTest {
    /**
     * This compose rule launches nothing, because AppStart.launch starts MainActivity in the
     * setup.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The vehicle put in the garage, and the default vehicle of seeded expenses.
     */
    private val car = "11111111-1111-1111-1111-111111111111"
    private lateinit var records: LocalRecords
    private lateinit var repository: ExpenseRepository
    private lateinit var activity: Activity
    /**
     * The controller is kept so the test can recreate the activity and close it afterwards.
     */
    private lateinit var app: ActivityController<MainActivity>

    /**
     * Runs after every test to close the launched activity.
     */
    @After fun close() = AppStart.close(app)

    /** The main looper is paused under Robolectric: work posted to it (a coroutine back from IO, an effect) runs only when it is idled. */
    private fun until(condition: () -> Boolean) = AppStart.waitFor(compose, 20, condition)

    /** Signs in on the real MainActivity and puts [car] in the garage. */
    @Before
    fun garage() {
        // FileProvider keeps each authority's roots in a static map; every Robolectric test has new app directories.
        freshFileProviders()
        // The order matters: the environment is brought up, then the install is reset, and only
        // then is the activity launched.
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
        activity = app.get()
        val model = AppStart.model(app)
        // records only becomes available after sign-in, and the !! below fails the test if it is
        // still missing.
        AppStart.signIn(compose, model)
        records = model.records.value!!
        repository = ExpenseRepository(records)
        // Seeds the vehicle record with a mileage of 42 000 km.
        compose.background({ records.upsert("vehicle", car, buildJsonObject { put("brand", "Lada"); put("modelName", "Vesta"); put("mileageKm", 42_000) }) })
        // The garage loads asynchronously, so the tests start only once it is Ready and lists the
        // car.
        until { (model.garage.value as? GarageContent.Ready)?.vehicles?.any { it.id == car } == true }
    }


    /**
     * Adds an expense dated now, for car by default, under a new repository id.
     */
    private fun spend(kopecks: Long, place: String? = null, vehicle: String = car, category: ExpenseCategory = ExpenseCategory.Wash) =
        compose.background({ repository.add(Expense(repository.newId(), vehicle, Instant.now(), category, kopecks, place = place)) })

    /** Text with every kind of space read as a plain one, as money and dates are formatted. */
    private fun plain(text: String) = SemanticsMatcher("plain text '$text'") { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            .any { it.replace(Regex("[\\s\\u00A0\\u202F\\u2009]"), " ").contains(text) }
    }

    /**
     * Taps the Service tab, waits for the expenses tile, opens it, and returns once the
     * new-expense button is shown.
     */
    private fun openFromHub() {
        compose.onNodeWithTag("personal-tab-Service").performClick()
        until { compose.onAllNodesWithText("Расходы").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Расходы").performClick()
        until { compose.onAllNodesWithText("Новый расход").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits in real time for [matcher]'s node: the feed is read on a background thread. */
    private fun shown(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }.let { compose.onNode(matcher) }

    /**
     * Reads the repository until ok accepts the list, and returns that list.
     */
    private fun saved(ok: (List<Expense>) -> Boolean) = compose.background({ repository.read() }, ok)

    @Test
    fun feedShowsTheMonthTotalOfTheVehicle() {
        // 120 000 + 30 000 kopecks make the 1 500 ₽ month total. The 5 000 ₽ of the second vehicle
        // must not be added.
        spend(120_000, place = "Мойка у дома")
        spend(30_000)
        spend(500_000, vehicle = "22222222-2222-2222-2222-222222222222")
        openFromHub()
        // The matcher reads any kind of space as a plain one, so "1 500" matches however the
        // grouping space is formatted.
        shown(plain(": 1 500 ₽"))
        shown(plain("Мойка у дома"))
    }

    @Test
    fun quickAddSavesFuelWithLitres() {
        openFromHub()
        compose.onNodeWithText("Новый расход").performClick()
        compose.onNode(hasText("Топливо")).performClick()
        "2500".forEach { compose.onNodeWithTag("inucar-expense-key-$it").performClick() }
        // Tapping the litres field moves the keypad input there, and the assertion below expects
        // keys 4, 0, 0 to end as 40.0 litres.
        compose.onNode(plain("Литры: ")).performClick()
        "400".forEach { compose.onNodeWithTag("inucar-expense-key-$it").performClick() }
        compose.onNodeWithTag("inucar-expense-save").performClick()
        val fuel = saved { it.isNotEmpty() }.single()
        // Keys 2, 5, 0, 0 are rubles, stored as 250 000 kopecks.
        assertEquals(250_000L, fuel.amount)
        assertEquals(ExpenseCategory.Fuel, fuel.category)
        assertEquals(40.0, fuel.fuel!!.liters!!, 1e-9)
        assertEquals(car, fuel.vehicleId)
    }

    @Test
    fun detailEditsAndDeletes() {
        spend(120_000, place = "Мойка")
        openFromHub()
        // The row reads amount, then place, so tapping it opens the detail.
        shown(plain("1 200 ₽, Мойка")).performClick()
        compose.onNodeWithText("Изменить").performClick()
        compose.onNode(hasSetTextAction() and hasText("Мойка")).performTextReplacement("Мойка на Ленина")
        compose.onNodeWithText("Сохранить").performClick()
        saved { it.singleOrNull()?.place == "Мойка на Ленина" }
        shown(plain("1 200 ₽, Мойка на Ленина")).performClick()
        compose.onNodeWithText("Удалить").performClick()
        // The second "Удалить" node is the confirmation, so the last match is clicked.
        compose.onAllNodes(hasText("Удалить")).onLast().performClick()
        saved { it.isEmpty() }
    }

    @Test
    fun quickAddWarnsOfTheSameServiceVisitAndSavesAnyway() {
        // A service visit of 6 400 ₽ today.
        compose.background({
            // A service visit today costing 6 400 ₽ is what the quick add below will duplicate.
            ServiceBooks(records).save(visitList, java.util.UUID.randomUUID().toString(), false, buildJsonObject {
                put("vehicleID", car); put("performedAt", Instant.now().toString()); put("costRubles", 6_400)
            })
        })
        openFromHub()
        compose.onNodeWithText("Новый расход").performClick()
        compose.onNode(hasText("Шины")).performClick()
        "6400".forEach { compose.onNodeWithTag("inucar-expense-key-$it").performClick() }
        compose.onNodeWithTag("inucar-expense-save").performClick()
        // Saving the same amount on the same day raises the duplicate warning. "Сохранить" then
        // saves anyway, giving 640 000 kopecks.
        shown(hasText("Похожий расход уже записан"))
        compose.onNodeWithText("Сохранить").performClick()
        saved { it.singleOrNull()?.amount == 640_000L }
    }

    @Test
    fun receiptFromTheCameraIsAttached() {
        // The person has allowed the camera.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        openFromHub()
        compose.onNodeWithText("Новый расход").performClick()
        "900".forEach { compose.onNodeWithTag("inucar-expense-key-$it").performClick() }
        compose.onNodeWithTag("inucar-expense-receipt").performClick()
        // The returned value carries the camera intent that the result is sent back to.
        val camera = compose.cameraStarted(activity)
        // Picks the file the app created for the shot. The test writes a real 8×8 JPEG into it
        // before reporting RESULT_OK, so the app reads an actual image.
        val shot = activity.cacheDir.resolve("garage-camera").listFiles()!!.single { it.name.startsWith("expenses-") }
        shot.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        shown(hasText("Чек приложен"))
        compose.onNodeWithTag("inucar-expense-save").performClick()
        saved { it.singleOrNull()?.photoSha != null }
    }

    @Test
    fun quickAddIsUndoneFromItsToast() {
        openFromHub()
        compose.onNodeWithText("Новый расход").performClick()
        "700".forEach { compose.onNodeWithTag("inucar-expense-key-$it").performClick() }
        compose.onNodeWithTag("inucar-expense-save").performClick()
        saved { it.size == 1 }
        // The toast's undo removes the saved expense, so the list goes back to empty.
        shown(hasText("Вернуть")).performClick()
        saved { it.isEmpty() }
    }

    @Test
    fun receiptFromThePickerIsAttached() {
        openFromHub()
        compose.onNodeWithText("Новый расход").performClick()
        "900".forEach { compose.onNodeWithTag("inucar-expense-key-$it").performClick() }
        compose.onNodeWithText("Чек из галереи").performClick()
        var picker: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // nextStartedActivityForResult consumes each started activity, so the poll keeps only the
        // image picker's intent.
        until { picker = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == MediaStore.ACTION_PICK_IMAGES }; picker != null }
        val photo = activity.cacheDir.resolve("garage-camera/IMG_0001.jpg").apply { parentFile!!.mkdirs() }
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The Uri comes through the app's FileProvider authority, which freshFileProviders in the
        // setup lets resolve to this test's cache directory.
        shadowOf(activity).receiveResult(picker!!.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(activity, "ru.rennono.inucar.garage.photos", photo)))
        shown(hasText("Чек приложен"))
        // The phone is turned: the sheet comes back with its receipt, and the expense is saved with it.
        app.recreate()
        // The receipt is shown again after the activity is recreated, so the picked receipt
        // survives the recreation.
        shown(hasText("Чек приложен"))
        compose.onNodeWithTag("inucar-expense-save").performClick()
        saved { it.singleOrNull()?.photoSha != null }
    }

    @Test
    fun receiptUploadLeftByAClosedScreenCanBeRetried() {
        // The expense is saved first without a receipt, and the uploads below attach one to this
        // id.
        val id = repository.newId()
        compose.background({ repository.add(Expense(id, car, Instant.now(), ExpenseCategory.Wash, 90_000)) })
        val shot = activity.cacheDir.resolve("garage-camera/expenses-shot.jpg").apply { parentFile!!.mkdirs() }
        shot.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The screen that started the upload is gone before the receipt is ready: the upload ends.
        repository.uploadReceipt(id, shot.path) { false }
        // Waits until the upload state of the expense is null, meaning the upload whose check
        // returned false has ended.
        compose.background({ repository.observeReceiptUpload(id).first() }) { it == null }
        // Tried again from a current screen, the receipt is attached.
        repository.uploadReceipt(id, shot.path) { true }
        // A second upload whose check returns true attaches the receipt.
        saved { it.single().photoSha != null }
    }

    /**
     * Runs with the TwoPagePdf shadows in place, and the preview is expected to report page 1 of
     * 2.
     */
    @Test
    @Config(shadows = [TwoPagePdf::class, TwoPagePdf.Page::class])
    fun pdfReceiptPagesInItsPreview() {
        // A receipt kept as a PDF (as another device of the account may have saved it).
        compose.background({
            // The receipt is given as PDF bytes, so the detail must open it through the PDF
            // preview.
            repository.addWithReceipt(Expense(repository.newId(), car, Instant.now(), ExpenseCategory.Repair, 350_000, place = "Шиномонтаж")) {
                "%PDF-1.4\n%%EOF\n".toByteArray()
            }
        })
        openFromHub()
        shown(plain("3 500 ₽, Шиномонтаж")).performClick()
        shown(hasText("Открыть чек")).performClick()
        shown(hasText("Страница 1 из 2"))
    }

    @Test
    fun csvIsSharedAsRaskhody() {
        spend(120_000, place = "Мойка")
        openFromHub()
        shown(plain("Мойка"))
        compose.onNodeWithText("Выгрузить CSV").performClick()
        // The share starts asynchronously, so the test waits until a started activity is queued.
        until { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // What the chosen app receives: the CSV through the stream it may read.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(stream.path!!.endsWith("/raskhody.csv"))
        val csv = activity.contentResolver.openInputStream(stream)!!.use { it.readBytes().decodeToString() }
        assertTrue(csv.lines()[1].contains(";Мойка;1200.00;"))
    }

    @Test
    fun fuelEconomyCardShowsTheAverage() {
        val start = Instant.now().minus(20, ChronoUnit.DAYS)
        // Three fills five days apart, 500 km apart each, at 60 ₽ a litre. The expected 8,0 L/100
        // km follows from the last two fills (80 L over 1 000 km), so the first fill's 45 L does
        // not count.
        listOf(10_000 to 45.0, 10_500 to 40.0, 11_000 to 40.0).forEachIndexed { index, (km, liters) ->
            compose.background({
                repository.add(
                    Expense(
                        repository.newId(), car, start.plus(index * 5L, ChronoUnit.DAYS), ExpenseCategory.Fuel, (liters * 6_000).toLong(),
                        odometer = km, fuel = ExpenseFuel(liters, true, FuelGrade.Ai95),
                    ),
                )
            })
        }
        openFromHub()
        // The average must appear inside the fuel card itself, not elsewhere on the screen.
        shown(hasTestTag("inucar-expense-fuel-card") and plain("8,0 л/100 км"))
    }

    @Test
    fun ownershipReportOpensThePurchaseEditor() {
        spend(150_000)
        openFromHub()
        shown(plain("Стоимость владения")).performClick()
        shown(hasText("Учитывать амортизацию"))
        compose.onNodeWithText("Указать покупку").performClick()
        // Fields are found by their label text among the editable nodes.
        compose.onNode(hasSetTextAction() and hasText("Цена покупки, ₽")).performTextReplacement("1500000")
        compose.onNode(hasSetTextAction() and hasText("Пробег при покупке, км")).performTextReplacement("20000")
        compose.onNodeWithText("Сохранить").performClick()
        // The purchase odometer must reach the vehicle record as the integer 20 000.
        compose.background({ records.get("vehicle", car) }) { it?.payload?.get("purchaseOdometerKm")?.jsonPrimitive?.intOrNull == 20_000 }
    }

    @Test
    fun ownershipReportAsksTheMarketForTheEstimate() {
        // Three listings that stub GarageRoutes will serve for the Lada Vesta 2021.
        val offered = listOf(1_150_000L, 1_200_000L, 1_300_000L).map { GarageRoutes.Listing("Lada", "Vesta", 2021, it) }
        GarageRoutes.listings += offered
        try {
            compose.background({
                records.upsert("vehicle", car, buildJsonObject {
                    put("brand", "Lada"); put("modelName", "Vesta"); put("year", 2021); put("mileageKm", 42_000)
                    put("purchasePriceRubles", 1_500_000); put("purchaseOdometerKm", 20_000)
                    // The purchase is 400 days old and 20 000 km back, giving the report a valid
                    // purchase.
                    put("purchasedAtMs", Instant.now().minus(400, ChronoUnit.DAYS).toEpochMilli())
                })
            })
            // A reading a month ago gives the report the kilometres the car has lost value over.
            compose.background({ repository.add(Expense(repository.newId(), car, Instant.now().minus(30, ChronoUnit.DAYS), ExpenseCategory.Wash, 150_000, odometer = 41_000)) })
            openFromHub()
            shown(plain("Стоимость владения")).performClick()
            // The estimate is built from the three listings.
            shown(hasText("Рыночная оценка по 3 объявлениям", substring = true))
            // The stored snapshot holds 1 200 000, the middle of the three offered prices.
            assertTrue(expensePreferences(activity.applicationContext, records).getString("market_$car", null)!!.contains("\"price\":1200000"))
        } finally {
            // The listings are removed in finally, so later tests do not see them even when this
            // one fails.
            GarageRoutes.listings -= offered.toSet()
        }
    }
}
