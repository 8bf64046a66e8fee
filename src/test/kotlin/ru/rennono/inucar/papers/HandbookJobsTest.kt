/*
 * Runs the handbook features on the real MainActivity under Robolectric, with Russian resources
 * and a tall screen, so most targets are found by their Russian text. The UI tests call start()
 * and then serviceHub(), tap through the Service tab, and check the intents the activity fired
 * through the Robolectric shadow queue. start() fills the shared `app` and `model`, and close()
 * tears down only what start() launched. The last two tests launch nothing. They read the shared
 * reference store directly, or drive VehiclePaintState and manualPaintSave over LocalRecords in a
 * temporary folder.
 */
package ru.rennono.inucar.papers

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.feature.handbook.HandbookData
import ru.rennono.inucar.feature.handbook.HandbookReferenceStore
import ru.rennono.inucar.feature.handbook.PaintFinish
import ru.rennono.inucar.feature.handbook.PaintVehicle
import ru.rennono.inucar.feature.handbook.VehiclePaintState
import ru.rennono.inucar.feature.handbook.manualPaintSave

/** The handbook's jobs: the guide, articles and paint codes from MainActivity's Service hub, the reference refresh at start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-w400dp-h1600dp")
class HandbookJobsTest {
    /**
     * Gives LocalRecords and each observe() call a new directory, which is deleted after every
     * test.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * An empty compose rule has no activity of its own. It works against the composition that
     * MainActivity sets up, so start() must launch the activity before any node is queried.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Stays null in the tests that never call start(), so close() has nothing to tear down for
     * them.
     */
    private var app: ActivityController<MainActivity>? = null
    private lateinit var model: InUCarViewModel

    /**
     * AppStart.close is passed as a function reference and runs only when an activity was
     * launched.
     */
    @After fun close() { app?.let(AppStart::close) }

    /** A new process with a signed-in account on the real MainActivity (the shared reference store is made again too). */
    private fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        // The private static `shared` field is nulled before launch. Because
        // referencesRefreshAtStart expects a refresh during start, clearing it afterwards would
        // drop the store that the launched app is already using.
        HandbookReferenceStore::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        app = AppStart.launch()
        // The `!!` cannot fail here, because `app` was assigned on the line above.
        model = AppStart.model(app!!)
        AppStart.signIn(compose, model)
    }

    /** Puts a LADA in the garage and opens the Service tab's hub. */
    private fun serviceHub() {
        start()
        // This assumes sign-in has left the model with records. If it has not, `!!` throws before
        // any vehicle is written.
        val records = model.records.value!!
        // A fixed id lets the garage wait below look for this exact vehicle.
        val id = "22222222-2222-2222-2222-222222222222"
        // upsert suspends, so it runs with runBlocking on a separate thread and the test thread
        // stays free for compose. The thread is never joined: the garage wait on the next line is
        // the only synchronisation.
        Thread { runBlocking { records.upsert("vehicle", id, buildJsonObject { put("brand", "LADA"); put("modelName", "Vesta") }) } }.start()
        // A garage that is not yet Ready casts to null and reads as false, so the wait continues
        // until the list is loaded and contains the id.
        AppStart.waitFor(compose) { (model.garage.value as? GarageContent.Ready)?.vehicles?.any { it.id == id } == true }
        compose.onNodeWithTag("personal-tab-Service").performClick()
        seen("Памятка")
    }

    /**
     * The check matches visible text or content description, as substrings, so icon-only nodes
     * labelled by description also count. It returns as soon as any single node matches.
     */
    private fun seen(text: String) =
        AppStart.waitFor(compose) { compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each call takes the next started intent off the shadow's queue, and returns null when the
     * queue is empty. That is why the dial intent and the browser intent below are read by
     * separate calls.
     */
    private fun started(): Intent? = shadowOf(app!!.get()).nextStartedActivity

    @Test
    fun guideChapterDialsTheEmergencyNumber() {
        serviceHub()
        compose.onNodeWithText("Памятка").performClick()
        seen("ДТП")
        // The label can appear more than once, so the first match is used.
        compose.onAllNodesWithText("ДТП").onFirst().performClick()
        seen("Позвонить 112")
        compose.onNodeWithText("Позвонить 112").performClick()
        val dial = started()!!
        // Comparing pairs checks both the action and the data URI in one assertion.
        assertEquals(Intent.ACTION_DIAL to "tel:112", dial.action to dial.dataString)
        // The contact's site beside its phone button opens in the browser.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("www.mchs.gov.ru"))
        // assertIsDisplayed fails unless the scroll above has brought the row into view.
        compose.onNodeWithText("www.mchs.gov.ru").assertIsDisplayed().performClick()
        assertEquals(Intent.ACTION_VIEW to "https://www.mchs.gov.ru", started()!!.let { it.action to it.dataString })
    }

    @Test
    fun articleOpensInACustomTab() {
        serviceHub()
        compose.onNodeWithText("Памятка").performClick()
        seen("Статьи ·")
        compose.onNodeWithText("Статьи ·", substring = true).performClick()
        seen("Как мыть автомобиль зимой")
        compose.onAllNodes(hasContentDescription("Как мыть автомобиль зимой", substring = true)).onFirst().performClick()
        // Only the URI is checked here; the action of the started intent is not.
        assertEquals("https://handbook.example/articles/wash", started()!!.dataString)
    }

    @Test
    fun paintCodeIsFoundAndSavedForTheCar() {
        serviceHub()
        compose.onNodeWithText("Код краски").performClick()
        // Typing waits until some text field is both present and enabled.
        AppStart.waitFor(compose) { compose.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Код краски").assertExists()
        // With only one text field on the page, hasSetTextAction resolves to it without a label.
        compose.onNode(hasSetTextAction()).performTextInput("240")
        seen("Белое облако")
        compose.onAllNodesWithText("Белое облако", substring = true).onFirst().performClick()
        seen("Сохранить для автомобиля")
        compose.onNodeWithText("Сохранить для автомобиля").performClick()
        // After saving, the button's text changes, so this label is what confirms the save.
        seen("Уже сохранено для автомобиля")
    }

    @Test
    fun manualPaintIsEnteredThroughItsScreen() {
        serviceHub()
        compose.onNodeWithText("Код краски").performClick()
        AppStart.waitFor(compose) { compose.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // One letter is too vague to search: the page offers manual entry.
        compose.onNode(hasSetTextAction()).performTextInput("Z")
        seen("Добавить краску")
        // The label can show before the button becomes enabled, so the click waits for both.
        AppStart.waitFor(compose) { compose.onAllNodes(hasText("Добавить краску") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Добавить краску")).performClick()
        seen("Название краски")
        // Each field is found by its label together with the set-text action.
        // performTextReplacement replaces any text already in the field, rather than appending to
        // it.
        compose.onNode(hasSetTextAction() and hasText("Название краски")).performTextReplacement("Серый металлик")
        compose.onNode(hasSetTextAction() and hasText("Код")).performTextReplacement("1G3")
        compose.onNode(hasSetTextAction() and hasText("Производитель")).performTextReplacement("LADA")
        compose.onNodeWithText("Сохранить").performClick()
        seen("Сохранённая краска")
        seen("Серый металлик")
    }

    /** At start the app refreshes the handbook references from handbook.example: the stand-in's newer edition replaces the bundle. */
    @Test
    fun referencesRefreshAtStart() {
        start()
        // This wait allows 30 seconds, because the refresh runs in the background after launch.
        AppStart.waitFor(compose, 30) {
            HandbookReferenceStore.shared(context).current(HandbookReferenceStore.WMI)!!.contains("202612150000")
        }
    }

    /** The driver guide and the article list read from the references in force, with the europrotocol chapter. */
    @Test
    fun guideAndArticlesLoad() {
        // Nothing is launched or reset here, so the shared store that already exists for this
        // context is read.
        val store = HandbookReferenceStore.shared(context)
        // checkNotNull fails with IllegalStateException if the guide reference is missing.
        val guide = HandbookData.guide(checkNotNull(store.current(HandbookReferenceStore.GUIDE)))
        // single() also fails when several chapters have this id, so the chapter must be unique.
        assertTrue(guide.chapters.single { it.id == "evroprotokol" }.steps.isNotEmpty())
        assertTrue(guide.chapters.flatMap { it.contacts }.isNotEmpty())
        val articles = HandbookData.articles(checkNotNull(store.current(HandbookReferenceStore.ARTICLES)))
        // all() is true on an empty list, so this line passes even when there are no articles.
        assertTrue(articles.articles.all { it.url.startsWith("https://") })
    }

    /** A paint entered by hand is saved for the vehicle; an incomplete one stays unsaved. */
    @Test
    fun manualPaintIsSavedForTheVehicle() = runBlocking {
        val records = LocalRecords(folder.root, "owner")
        val vehicle = PaintVehicle("veh-1", "Toyota")
        val state = VehiclePaintState(records, vehicle)
        val watching = launch(Dispatchers.Default) { state.observe(folder.newFolder()) }
        // This polls every 10 ms until loading ends, and fails after 10 s.
        withTimeout(10_000) { while (state.loading) delay(10) }
        var done = 0
        val finish = mutableStateOf(PaintFinish.metallic)
        // A name made only of a space counts as missing, so nothing is saved and the callback
        // never runs: done stays 0.
        manualPaintSave(state, vehicle, { done++ }, mutableStateOf("Toyota"), mutableStateOf("1g3"), mutableStateOf(" "), finish)
        assertEquals(0, done)
        manualPaintSave(state, vehicle, { done++ }, mutableStateOf("Toyota"), mutableStateOf("1g3"), mutableStateOf("Серый металлик"), finish)
        assertEquals(1, done)
        // The code was typed as "1g3" and is stored upper-cased as "1G3".
        assertEquals("1G3", state.selection?.code)
        assertFalse(state.hasError)
        // The first observer is stopped before a second state reads the same records.
        watching.cancelAndJoin()
        // A new state over the same records shows that the save reached storage, rather than only
        // living in the first state's memory.
        val reread = VehiclePaintState(records, vehicle)
        val again = launch(Dispatchers.Default) { reread.observe(folder.newFolder()) }
        withTimeout(10_000) { while (reread.loading) delay(10) }
        assertEquals("Серый металлик", reread.selection?.name)
        again.cancelAndJoin()
    }
}
