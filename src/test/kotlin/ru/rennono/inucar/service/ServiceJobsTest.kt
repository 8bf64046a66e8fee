package ru.rennono.inucar.service

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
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
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.feature.service.BookList
import ru.rennono.inucar.feature.service.DetailingPassportScreen
import ru.rennono.inucar.feature.service.MileageMark
import ru.rennono.inucar.feature.service.ServiceLogScreen
import ru.rennono.inucar.feature.service.ServiceVisit
import ru.rennono.inucar.feature.service.detailingList
import ru.rennono.inucar.feature.service.int
import ru.rennono.inucar.feature.service.repairList
import ru.rennono.inucar.feature.service.mileageList
import ru.rennono.inucar.feature.service.nextService
import ru.rennono.inucar.feature.service.resolvedPlan
import ru.rennono.inucar.feature.service.visitList
import ru.rennono.inucar.feature.service.LocalServiceHost
import ru.rennono.inucar.feature.service.ServiceBookCollector
import ru.rennono.inucar.feature.service.ServiceBookState
import ru.rennono.inucar.feature.service.ServiceBooks
import ru.rennono.inucar.feature.service.ServiceHost
import ru.rennono.inucar.feature.service.ServiceReferenceBrowser
import ru.rennono.inucar.feature.service.TechnicalRepairsScreen
import ru.rennono.inucar.feature.service.rememberServiceReference
import ru.rennono.inucar.ui.GarageContent

/** The Service tab's pages as the tab feeds them: the log, the detailing passport, repairs and the reference browser. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "ru-w400dp-h1600dp")
class ServiceJobsTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    private val car = "11111111-1111-1111-1111-111111111111"
    private lateinit var records: LocalRecords
    private lateinit var books: ServiceBooks
    private lateinit var activity: Activity
    private var scenario: ActivityScenario<ComponentActivity>? = null

    @After fun close() { scenario?.close() }

    /** The main looper is paused under Robolectric: work posted to it (a coroutine back from IO, an effect) runs only when it is idled. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private var host = ServiceHost()

    @Before
    fun garage() = runBlocking {
        records = LocalRecords(folder.root, "0b5c52ad-97a4-4d3e-8f3e-1f6c3a0c2d11")
        records.upsert("vehicle", car, buildJsonObject { put("brand", "LADA"); put("modelName", "Vesta"); put("mileageKm", 42_000) })
        books = ServiceBooks(records)
    }

    private fun show(content: @Composable () -> Unit) {
        val app = ApplicationProvider.getApplicationContext<Application>()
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
        books.observe(name).collect(ServiceBookCollector(true, car, name, books, this))
    }.value

    private fun plain(text: String) = SemanticsMatcher("plain text '$text'") { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            .any { it.replace(Regex("[\\s\\u00A0\\u202F\\u2009]"), " ").contains(text) }
    }

    private fun saved(name: String, list: BookList) = runBlocking { books.read(name).items(list, car) }

    @Test
    fun serviceLogAddsAVisit() {
        show {
            val book = (section("service") as? ServiceBookState.Ready)?.book ?: return@show
            val today = LocalDate.now()
            val zone = ZoneId.systemDefault()
            val next = nextService(
                book.items(visitList, car).map { ServiceVisit.from(it.item) },
                book.items(mileageList, car).map { MileageMark.from(it.item) },
                42_000, resolvedPlan(book.plan(car), null), today, zone,
            )
            ServiceLogScreen(books, book, car, next, null, today, zone, onBack = null)
        }
        compose.onNode(plain("Добавить визит")).performClick()
        compose.onNodeWithText("Моторное масло").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        until { saved("service", visitList).isNotEmpty() }
    }

    @Test
    fun detailingPassportAddsARecord() {
        show {
            val state = section("detailing")
            DetailingPassportScreen(books, (state as? ServiceBookState.Ready)?.book, car, 42_000, LocalDate.now(), ZoneId.systemDefault(), {})
        }
        compose.onNodeWithText("Добавить первую запись").performClick()
        compose.onNodeWithText("Сохранить в историю").performClick()
        until { saved("detailing", detailingList).isNotEmpty() }
    }

    @Test
    fun repairsRecordStatusAndMileage() {
        show { TechnicalRepairsScreen(books, section("repairs"), car, 42_000, {}, {}, {}) }
        compose.onNode(plain("Тормозные колодки")).performClick()
        compose.onNode(hasSetTextAction() and hasText("Пробег, км")).performTextReplacement("40000")
        compose.onNodeWithText("Сохранить").performClick()
        until { saved("repairs", repairList).singleOrNull()?.item?.int("mileageKm") == 40_000 }
    }

    @Test
    fun referenceShowsTheGarageCarSchedule() {
        show {
            val garage = produceState<GarageContent>(GarageContent.Loading) { records.observeVehicles().collect { value = GarageContent.Ready(it) } }.value
            ServiceReferenceBrowser(Modifier, rememberServiceReference(), garage, {}, {})
        }
        // The car shows before the bundled tables are read; the part numbers come with them.
        val copy = plain("Скопировать номер 2 1 0 8")
        until { compose.onAllNodes(copy).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(copy).performClick()
        assertEquals("21080101200582", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text)
    }
}
