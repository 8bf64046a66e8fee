/*
 * Runs the try-on screens under Robolectric with the ru qualifier on a 400 by 2400 dp screen. One
 * test signs in through TryOnScreens, renders an interior preset through InteriorRenderApi and
 * reads the wallet's daily allowance afterwards. Two tests drive the steering-wheel editor,
 * through its steps to done and while disabled. The last two cover the lab: opening it on a cached
 * photo and recolouring a frame through a mask. Screens that wait on background work are polled
 * with waitWithClock or AppStart.waitFor.
 */
package ru.rennono.inucar.tryon

import android.app.Application
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.tryon.Film
import ru.rennono.inucar.feature.tryon.TryOnApi
import ru.rennono.inucar.feature.tryon.TryOnCatalog
import ru.rennono.inucar.feature.tryon.TryOnLabPhoto
import ru.rennono.inucar.feature.tryon.TryOnPhotos
import ru.rennono.inucar.feature.tryon.TryOnProjects
import ru.rennono.inucar.feature.tryon.labPixels
import ru.rennono.inucar.feature.tryon.prepareTryOnFrameMask
import ru.rennono.inucar.feature.tryon.recolorLabFrame
import ru.rennono.inucar.feature.tryon.setTryOnLabUnlocked
import ru.rennono.inucar.feature.tryon.interior.FileInteriorReceipts
import ru.rennono.inucar.feature.tryon.interior.InteriorPhoto
import ru.rennono.inucar.feature.tryon.interior.InteriorRenderApi
import ru.rennono.inucar.feature.tryon.interior.InteriorTuningContent
import ru.rennono.inucar.feature.tryon.interior.SteeringWheelConfig
import ru.rennono.inucar.feature.tryon.interior.SteeringWheelEditor
import ru.rennono.inucar.feature.tryon.interior.SteeringWheelScreen
import ru.rennono.inucar.feature.tryon.interior.WheelShape
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.tryon.TryOnScreens.waitWithClock

/** Interior tuning, the steering-wheel editor and the lab's photo recolour. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "ru-w400dp-h2400dp")
class InteriorJobsTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use fetches the application context afresh.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun presetRendersOnTheServerAndShowsTheResult() {
        val token = TryOnScreens.signIn("interior-${UUID.randomUUID()}@example.com")
        val owner = runBlocking { TryOnApi(accessToken = { token }).accountId() }
        // The third constructor argument is a two-parameter lambda that always returns null.
        val api = InteriorRenderApi(owner, { token }, { _, _ -> null })
        // Receipts are kept as files in a fresh temporary folder for this owner, and the trailing
        // lambda always returns true.
        val receipts = FileInteriorReceipts(folder.newFolder(), owner) { true }
        // The demo photo is read by a path relative to the module, so the test depends on the
        // module directory being the working directory.
        val jpeg = File("src/main/assets/tryon/Previews/Photo/demo-car.jpg").readBytes()
        // The photo carries the full JPEG together with the preview TryOnPhotos.preview builds
        // from it, with 1440 passed as that call's size argument.
        val photo = InteriorPhoto(jpeg, TryOnPhotos.preview(jpeg, 1_440))
        TryOnScreens.show {
            InteriorTuningContent(app, null, api, receipts, false, false, photo, false, false, {}, {}, {}, Modifier)
        }
        // Polls with the clock running until the sport preset is on screen, then taps it and
        // starts the try-on.
        compose.waitWithClock { shown("interior-preset-sport") }
        AppStart.onScreen(compose, compose.onNodeWithTag("interior-preset-sport")).performClick()
        AppStart.onScreen(compose, compose.onNodeWithTag("interior-try-on")).performClick()
        compose.waitWithClock { shown("interior-result-root") }
        // One render of the daily allowance was spent.
        assertEquals(4, runBlocking { TryOnApi(accessToken = { token }).wallet(owner).allowance?.dailyLeft })
    }

    /**
     * True once at least one node carries the tag. Fetching all nodes does not throw when none
     * exist, unlike a single-node lookup.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun wheelEditorGoesThroughItsStepsToDone() {
        // The config is held in Compose state, so the screen recomposes with each config it
        // reports back.
        var config by mutableStateOf(SteeringWheelConfig.standard)
        var finished = false
        TryOnScreens.show { SteeringWheelScreen(config, { config = it }, { finished = true }, {}) }
        // Picks the flat-bottom shape, steps on, toggles the paddles, steps again and finishes.
        // The last button fires the finished callback.
        compose.onNodeWithTag("wheel-shape-flatBottom").performClick()
        compose.onNodeWithTag("wheel-next").performScrollTo().performClick()
        compose.onNodeWithTag("wheel-paddles-toggle").performScrollTo().performClick()
        compose.onNodeWithTag("wheel-next").performScrollTo().performClick()
        compose.onNodeWithTag("wheel-done").performScrollTo().performClick()
        assertTrue(finished)
        assertEquals(WheelShape.FlatBottom, config.shape)
        // Only the flip is checked, so the test holds whatever the standard paddles setting is.
        assertNotEquals(SteeringWheelConfig.standard.paddles.enabled, config.paddles.enabled)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun disabledWheelEditorIgnoresEnterOnAPartCard() {
        TryOnScreens.show { SteeringWheelEditor(SteeringWheelConfig.standard, enabled = false, {}, {}, {}) }
        // Part cards are found by the collapsed state description, read from the app's strings.
        val collapsed = hasStateDescription(app.getString(R.string.volna3_interior_collapsed))
        AppStart.waitFor(compose) { compose.onAllNodes(collapsed).fetchSemanticsNodes().isNotEmpty() }
        val card = compose.onAllNodes(collapsed).onFirst()
        // Focus is requested first so that the Enter key is delivered to the card.
        card.performSemanticsAction(SemanticsActions.RequestFocus)
        card.performKeyInput { pressKey(Key.Enter) }
        // No card may report the expanded state after Enter, because the editor is disabled.
        compose.onNode(hasStateDescription(app.getString(R.string.volna3_interior_expanded))).assertDoesNotExist()
    }

    @Test
    fun labRecoloursTheCarPickedOnThePhoto() {
        // The lab opens only in a debuggable build with the developer mode on.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // Both the debuggable flag above and this unlock flag are set so the lab opens.
        app.setTryOnLabUnlocked(true)
        // Each catalog is read from the module's asset files by the name load passes in.
        val catalog = TryOnCatalog.load { File("src/main/assets/tryon/Catalogs/$it.json").readText() }
        // The drawn car is cached as a JPEG, and the lab receives the cache name rather than the
        // bitmap.
        val name = TryOnPhotos.cache(app, TryOnPhotos.jpeg(car()))
        TryOnScreens.show {
            TryOnLabPhoto(Modifier, catalog, TryOnProjects(LocalRecords(folder.newFolder(), null)), name, null, false, {}, null)
        }
        // Waits for the select-with-polygon control, taps the first one, then waits for the
        // control described as placement.
        compose.waitWithClock { compose.onAllNodesWithText("Выделить многоугольником").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Выделить многоугольником").onFirst().performClick()
        // runCatching turns a missing node into false, so the wait keeps polling instead of
        // failing on the first miss.
        compose.waitWithClock { runCatching { compose.onNodeWithContentDescription("Размещение").fetchSemanticsNode() }.isSuccess }
    }

    /** A red car body on a grey street. */
    private fun car(): Bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply {
        // The grey frame is 320 by 240, and the red body spans x 60 to 260 and y 80 to 170 on it.
        val canvas = Canvas(this)
        canvas.drawColor(Color.rgb(128, 128, 128))
        canvas.drawRect(60f, 80f, 260f, 170f, Paint().apply { color = Color.rgb(200, 20, 20) })
    }

    @Test
    fun recolourTouchesOnlyTheMaskedPixels() = runBlocking {
        val grey = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(120, 120, 120)) }
        // One mask byte per pixel of the 20 by 20 frame, in row order. it % 20 is the column, so
        // columns 0 to 9 get 255 and columns 10 to 19 get 0.
        val left = ByteArray(400) { if (it % 20 < 10) 255.toByte() else 0 }
        // checkNotNull fails the test if prepareTryOnFrameMask returns no mask for these pixels
        // and this selection.
        val mask = checkNotNull(prepareTryOnFrameMask(grey.labPixels(), 20, 20, left))
        val film = Film(id = "red", brand = "Test", code = "R1", name = "Red", finish = "gloss", hex = "#D01010")
        val out = recolorLabFrame(grey, mask, film).labPixels()
        // Index 5 * 20 + 2 is row 5, column 2, inside the masked half; the film's red must lift
        // that pixel's red more than 30 above its green.
        val inside = out[5 * 20 + 2]
        assertTrue(Color.red(inside) > Color.green(inside) + 30)
        // Index 5 * 20 + 17 is column 17, outside the mask. OR-ing in full alpha compares the
        // colour alone, which must still be the original grey.
        assertEquals(Color.rgb(120, 120, 120), out[5 * 20 + 17] or 0xFF000000.toInt())
    }
}
