package ru.rennono.inucar.service

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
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
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.expenses.AccountExpensesHost
import ru.rennono.inucar.feature.expenses.Expense
import ru.rennono.inucar.feature.expenses.ExpenseCategory
import ru.rennono.inucar.feature.expenses.ExpenseFuel
import ru.rennono.inucar.feature.expenses.ExpenseRepository
import ru.rennono.inucar.feature.expenses.FuelGrade
import ru.rennono.inucar.feature.service.LocalServiceHost
import ru.rennono.inucar.feature.service.ServiceHost

/** The expense jobs, opened from the Service hub's expenses tile. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "ru-w400dp-h1600dp")
class ExpensesJobsTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    private val car = "11111111-1111-1111-1111-111111111111"
    private lateinit var records: LocalRecords
    private lateinit var repository: ExpenseRepository
    private lateinit var activity: Activity
    private var scenario: ActivityScenario<ComponentActivity>? = null

    @After fun close() { scenario?.close() }

    @Before
    fun garage() = runBlocking {
        records = LocalRecords(folder.root, "0b5c52ad-97a4-4d3e-8f3e-1f6c3a0c2d11")
        records.upsert("vehicle", car, buildJsonObject { put("brand", "Lada"); put("modelName", "Vesta"); put("mileageKm", 42_000) })
        repository = ExpenseRepository(records)
    }

    private fun spend(kopecks: Long, place: String? = null, vehicle: String = car, category: ExpenseCategory = ExpenseCategory.Wash) =
        runBlocking { repository.add(Expense(repository.newId(), vehicle, Instant.now(), category, kopecks, place = place)) }

    /** Text with every kind of space read as a plain one, as money and dates are formatted. */
    private fun plain(text: String) = SemanticsMatcher("plain text '$text'") { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            .any { it.replace(Regex("[\\s\\u00A0\\u202F\\u2009]"), " ").contains(text) }
    }

    private fun openFromHub() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            activity = it
            it.setContent {
                CompositionLocalProvider(LocalServiceHost provides ServiceHost()) {
                    AccountExpensesHost(records, Modifier) { tile -> tile() }
                }
            }
        }
        compose.onNodeWithText("Расходы").performClick()
        compose.waitForIdle()
    }

    private fun saved() = runBlocking { repository.read() }

    @Test
    fun feedShowsTheMonthTotalOfTheVehicle() {
        spend(120_000, place = "Мойка у дома")
        spend(30_000)
        spend(500_000, vehicle = "22222222-2222-2222-2222-222222222222")
        openFromHub()
        compose.onNode(plain(": 1 500 ₽")).assertExists()
        compose.onNode(plain("Мойка у дома")).assertExists()
    }

    @Test
    fun quickAddSavesFuelWithLitres() {
        openFromHub()
        compose.onNodeWithText("Новый расход").performClick()
        compose.onNode(hasText("Топливо")).performClick()
        "2500".forEach { compose.onNodeWithTag("inucar-expense-key-$it").performClick() }
        compose.onNode(plain("Литры: ")).performClick()
        "400".forEach { compose.onNodeWithTag("inucar-expense-key-$it").performClick() }
        compose.onNodeWithTag("inucar-expense-save").performClick()
        compose.waitUntil(20_000) { saved().isNotEmpty() }
        val fuel = saved().single()
        assertEquals(250_000L, fuel.amount)
        assertEquals(ExpenseCategory.Fuel, fuel.category)
        assertEquals(40.0, fuel.fuel!!.liters!!, 1e-9)
        assertEquals(car, fuel.vehicleId)
    }

    @Test
    fun detailEditsAndDeletes() {
        spend(120_000, place = "Мойка")
        openFromHub()
        compose.onNode(plain("1 200 ₽, Мойка")).performClick()
        compose.onNodeWithText("Изменить").performClick()
        compose.onNode(hasSetTextAction() and hasText("Мойка")).performTextReplacement("Мойка на Ленина")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(20_000) { saved().singleOrNull()?.place == "Мойка на Ленина" }
        compose.onNode(plain("1 200 ₽, Мойка на Ленина")).performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.onAllNodes(hasText("Удалить")).onLast().performClick()
        compose.waitUntil(20_000) { saved().isEmpty() }
    }

    @Test
    fun receiptFromTheCameraIsAttached() {
        openFromHub()
        compose.onNodeWithText("Новый расход").performClick()
        "900".forEach { compose.onNodeWithTag("inucar-expense-key-$it").performClick() }
        compose.onNodeWithTag("inucar-expense-receipt").performClick()
        compose.waitUntil(20_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(activity).nextStartedActivityForResult
        val shot = activity.cacheDir.resolve("garage-camera").listFiles()!!.single { it.name.startsWith("expenses-") }
        shot.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        compose.onNodeWithText("Чек приложен").assertExists()
        compose.onNodeWithTag("inucar-expense-save").performClick()
        compose.waitUntil(20_000) { saved().singleOrNull()?.photoSha != null }
    }

    @Test
    fun csvIsSharedAsRaskhody() {
        spend(120_000, place = "Мойка")
        openFromHub()
        compose.onNodeWithText("Выгрузить CSV").performClick()
        compose.waitUntil(20_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val csv = activity.cacheDir.walk().single { it.name == "raskhody.csv" }.readText()
        assertTrue(csv.lines()[1].contains(";Мойка;1200.00;"))
    }

    @Test
    fun fuelEconomyCardShowsTheAverage() = runBlocking {
        val start = Instant.now().minus(20, ChronoUnit.DAYS)
        listOf(10_000 to 45.0, 10_500 to 40.0, 11_000 to 40.0).forEachIndexed { index, (km, liters) ->
            repository.add(
                Expense(
                    repository.newId(), car, start.plus(index * 5L, ChronoUnit.DAYS), ExpenseCategory.Fuel, (liters * 6_000).toLong(),
                    odometer = km, fuel = ExpenseFuel(liters, true, FuelGrade.Ai95),
                ),
            )
        }
        openFromHub()
        compose.onNodeWithTag("inucar-expense-fuel-card").assert(plain("8,0 л/100 км"))
        Unit
    }

    @Test
    fun ownershipReportOpensThePurchaseEditor() {
        spend(150_000)
        openFromHub()
        compose.onNode(plain("Стоимость владения")).performClick()
        compose.onNodeWithText("Учитывать амортизацию").assertExists()
        compose.onNodeWithText("Указать покупку").performClick()
        compose.onNode(hasSetTextAction() and hasText("Цена покупки, ₽")).performTextReplacement("1500000")
        compose.onNode(hasSetTextAction() and hasText("Пробег при покупке, км")).performTextReplacement("20000")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(20_000) {
            runBlocking { records.get("vehicle", car) }?.payload?.get("purchaseOdometerKm")?.jsonPrimitive?.intOrNull == 20_000
        }
    }
}
