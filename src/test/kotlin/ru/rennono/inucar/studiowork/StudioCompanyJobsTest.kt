/*
 * Runs the studio workspace from MainActivity for a Max account with device storage, with a
 * company, a client, her car and order number 1 already in its book. open signs in, writes the
 * studio entry into WalletRoutes and closes the app. It then writes the records straight through
 * StudioBookStore and relaunches in a new process, so the app starts from that book. Tests act
 * through click, menu and field, which bring a node on screen before acting, and check both the
 * screen and the book read back by book. open must run first because every helper reads app or
 * accountId.
 */
package ru.rennono.inucar.studiowork

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.StudioCar
import ru.rennono.inucar.feature.studiowork.StudioClient
import ru.rennono.inucar.feature.studiowork.StudioCompany
import ru.rennono.inucar.feature.studiowork.StudioOrder
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus
import ru.rennono.inucar.papers.freshFileProviders
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.stubs.WalletRoutes

/**
 * Runs from MainActivity with a Max studio account of the stand-in whose device
 * book holds a company, a client, her car and an order: the company's requisites are edited and
 * stand after Back and a restart; a damage mark of the order's act gets a photo.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
class StudioCompanyJobsTest {
    /**
     * An empty rule launches nothing, so the tree it queries belongs to whichever activity
     * AppStart.launch last brought up.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Replaced on each launch; helpers call app.get() so they always reach the current activity.
     */
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Keys both the wallet entry in WalletRoutes.studios and the StudioBookStore that the seed and
     * book() use.
     */
    private lateinit var accountId: String
    /**
     * One timestamp shared by all seeded records.
     */
    private val now = Instant.now()

    /**
     * Order matters: the wallet entry is written before the app closes, and the book is written
     * while it is closed, so the relaunched process starts as a studio with these records.
     */
    private fun open() {
        AppStart.bringUp()
        AppStart.freshInstall()
        freshFileProviders()
        app = AppStart.launch()
        accountId = AppStart.signIn(compose, AppStart.model(app)).handle.accountId
        WalletRoutes.studios[accountId] = buildJsonObject { put("tier", "max"); put("storage", "device") }
        AppStart.close(app)
        // The store's save calls are awaited here, so every record is on disk before relaunch
        // reads it.
        runBlocking {
            val store = store()
            // Built from StudioCompany.empty, the INN stays blank, so the first test can type it
            // with performTextInput, which adds text to what the field already holds.
            store.saveCompany(StudioCompany.empty.copy(name = "Детейлинг Про", signer = "Иван Петров"))
            store.saveClient(StudioClient(CLIENT, now, "Анна Смирнова", "+7 900 000-00-00"))
            store.saveCar(StudioCar(CAR, CLIENT, now, "Kia", "Rio", plate = "А123ВС77", vin = "", color = "белый"))
            // Number 1 is what the list shows as "0001" through sw_order_number.
            store.saveOrder(StudioOrder(ORDER, 1, now, CLIENT, CAR, status = StudioOrderStatus.new, acceptedOn = now))
        }
        relaunch()
    }

    /**
     * The wait ends only when the orders label shows and the Studios tab tag is absent, that is,
     * when the app opened straight into the workspace and not the regular tabs.
     */
    private fun relaunch() {
        AppStart.newProcess()
        app = AppStart.launch()
        waitFor { shown(R.string.sw_nav_orders) && compose.onAllNodesWithTag("personal-tab-Studios").fetchSemanticsNodes().isEmpty() }
    }

    @After fun close() = AppStart.close(app)

    /**
     * Reads the book off the main thread with the app model's records, so it sees what the running
     * app saved. records.value must already be loaded or the !! throws.
     */
    private fun book() = AppStart.offMain(compose) {
        StudioBookStore(app.get().filesDir, accountId, AppStart.model(app).records.value!!).read()
    }
    /**
     * Built without records, this store is only used to seed the book while the app is closed.
     */
    private fun store() = StudioBookStore(app.get().filesDir, accountId)
    /** The company in the app's own book (its records). */
    private fun company() = book().book.company
    /**
     * Covers only the activity's own window; text in dialogs and sheets is found through seen or
     * allTexts.
     */
    private fun texts() = AppStart.texts(app.get().window.decorView)
    /**
     * A timeout from AppStart.waitFor comes out as an AssertionError carrying the screen's texts,
     * so a failure shows what was on screen.
     */
    private fun waitFor(done: () -> Boolean) = try { AppStart.waitFor(compose, 30, done = done) }
        catch (e: IllegalStateException) { throw AssertionError(texts().toString(), e) }
    private fun shown(id: Int, vararg args: Any) = AppStart.string(id, *args) in texts()
    /** On any window, dialogs and sheets too. */
    private fun seen(id: Int, vararg args: Any) = compose.onAllNodes(hasText(AppStart.string(id, *args))).fetchSemanticsNodes().isNotEmpty()
    /**
     * Walks the unmerged tree under every root, so dialog windows and unmerged child nodes count
     * too, and gathers both Text and ContentDescription values.
     */
    private fun allTexts(): List<String> {
        fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + n.children.flatMap(::texts)
        return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
    }
    /**
     * Waits for at least one match and then clicks only the first one, after bringing it on
     * screen.
     */
    private fun click(matcher: SemanticsMatcher) {
        waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        AppStart.onScreen(compose, compose.onAllNodes(matcher).onFirst()).performClick()
    }
    /**
     * Requiring a click action skips plain labels that carry the same text.
     */
    private fun click(id: Int) = click(hasText(AppStart.string(id)) and hasClickAction())
    private fun menu(id: Int) {
        click(hasContentDescription(AppStart.string(R.string.sw_nav_menu)))
        click(id)
    }
    /**
     * hasText matches the field's label. onNode fails unless exactly one editable node carries it.
     */
    private fun field(label: Int) = AppStart.onScreen(compose, compose.onNode(hasSetTextAction() and hasText(AppStart.string(label))))
    /**
     * Returns the typed value (EditableText), not the label. It does not wait, so the node must
     * already exist.
     */
    private fun fieldText(label: Int) = compose.onNode(hasSetTextAction() and hasText(AppStart.string(label))).fetchSemanticsNode()
        .config.getOrNull(SemanticsProperties.EditableText)?.text

    /** The requisites typed on the company page are saved on leaving it with Back, and stand after a restart. */
    @Test
    fun companyRequisitesStandAfterBackAndRestart() {
        open()
        menu(R.string.sw_nav_settings)
        click(R.string.swb_studio)
        field(R.string.sw_inn).performTextInput("7701234567")
        // Replacement, not input, because the title field already holds the seeded "Детейлинг
        // Про".
        field(R.string.sw_title_field).performTextReplacement("Детейлинг Юг")
        app.get().onBackPressedDispatcher.onBackPressed()
        // The settings hub is back once its studio entry shows again.
        waitFor { shown(R.string.swb_studio) }
        // The page stages its edits and saves 600 ms after the last one, in the workspace's scope,
        // which outlives the page; in a test that pause runs on Compose's clock.
        compose.mainClock.advanceTimeBy(700)
        // The save lands in the book; the studio's header shows the new name.
        waitFor { company().inn == "7701234567" }
        // Opening the menu shows the studio's header, where the new name should appear.
        click(hasContentDescription(AppStart.string(R.string.sw_nav_menu)))
        waitFor { "Детейлинг Юг" in texts() }
        AppStart.close(app)
        // A new process, so the values checked next can only come from the stored book.
        relaunch()
        menu(R.string.sw_nav_settings)
        click(R.string.swb_studio)
        // fieldText does not wait, so the INN field must be composed first.
        waitFor { compose.onAllNodes(hasSetTextAction() and hasText(AppStart.string(R.string.sw_inn))).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("7701234567", fieldText(R.string.sw_inn))
        assertEquals("Детейлинг Юг", fieldText(R.string.sw_title_field))
    }

    /** A damage mark of the order's act gets a photo from the gallery; it is kept on the mark and shown. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun damageMarkGetsAPhoto() {
        open()
        click(hasContentDescription(AppStart.string(R.string.sw_nav_orders)) and hasClickAction())
        // "0001" is the seeded order number 1 as the list formats it.
        click(hasText(AppStart.string(R.string.sw_order_number, "0001")) and hasClickAction())
        click(R.string.sw_act_create)
        // The single mark checked later on the act comes from this tap on the scheme.
        click(hasContentDescription(AppStart.string(R.string.sw_act_scheme)))
        click(R.string.volna4_inspection_photo_gallery)
        val photo = File(app.get().cacheDir, "damage.jpg")
        // Under the NATIVE graphics mode the bitmap is encoded into a real 320×240 JPEG that the
        // app can read back. It is written before the picker result is delivered.
        photo.outputStream().use { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        var picker: Intent? = null
        // The picker starts asynchronously, so this polls until a started-for-result activity
        // appears. Each call to nextStartedActivityForResult takes one activity off the queue.
        waitFor { picker = shadowOf(app.get()).nextStartedActivityForResult?.intent; picker != null }
        // Answers the picker as the gallery would, with RESULT_OK and the file's Uri as data.
        shadowOf(app.get()).receiveResult(picker!!, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The limit label formatted with 1 means the mark now counts one photo.
        waitFor { seen(R.string.sw_damage_photo_limit, 1) }
        // The mark holds the photo, its file kept with the book.
        val saved = book()
        val stored = saved.book.inspection(ORDER)!!.marks.single().photos.single()
        // The photo's file name must be among the files kept with the book.
        assertTrue(stored.fileName in saved.files)
        // Its tile opens it.
        click(hasContentDescription(AppStart.string(R.string.sw_act_photo_description)) and hasClickAction())
        // The viewer is open when its title shows, no read error appears in any window, and more
        // than one node carries the photo description: the tile and the opened image.
        waitFor {
            seen(R.string.sw_act_photo) && AppStart.string(R.string.sw_act_photo_read_error) !in allTexts() &&
                compose.onAllNodes(hasContentDescription(AppStart.string(R.string.sw_act_photo_description))).fetchSemanticsNodes().size > 1
        }
        // Its delete control asks first; the confirmed delete takes the photo off the mark.
        click(R.string.sw_done)
        click(hasContentDescription(AppStart.string(R.string.sw_act_photo_delete)) and hasClickAction())
        waitFor { seen(R.string.sw_act_photo_delete_title) }
        // Restricted to a dialog ancestor, so the click hits the confirmation's button and not
        // another "delete" label.
        click(hasText(AppStart.string(R.string.sw_act_delete)) and hasClickAction() and hasAnyAncestor(isDialog()))
        // Both the book and the counter, formatted with 0, must show the photo gone.
        waitFor { book().book.inspection(ORDER)!!.marks.single().photos.isEmpty() && seen(R.string.sw_damage_photo_limit, 0) }
    }
}

/**
 * Fixed ids tie the seeded records to the checks, such as inspection(ORDER).
 */
private const val CLIENT = "5b0c7a52-3f0e-4b8e-9a51-6c2d1e0f4a11"
private const val CAR = "7d2e9c41-8a1b-4c3d-b5e6-0f1a2b3c4d22"
private const val ORDER = "9e4f1b63-2c5d-4e7f-a8b9-1c2d3e4f5a33"
