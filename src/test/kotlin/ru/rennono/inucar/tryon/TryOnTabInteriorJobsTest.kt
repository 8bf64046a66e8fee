/*
 * Drives MainActivity's Try-on tab end to end through four cases. One renders an interior from a
 * picked cabin photo and spends one render of the daily allowance, and another renders a seats
 * edit, then downloads and shares it. A third saves a flat-bottom wheel in the guest's interior
 * look, and the last reaches the lab from the profile settings of a debuggable build. Each test
 * starts from a fresh install with the network set up and try-on pools evicted, and launch records
 * the activity so close can end it. The interior tests sign in through openInterior, then
 * pickCabin answers the picker and waits for the thumbnail before the next tap.
 */
package ru.rennono.inucar.tryon

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.tryon.TryOnApi
import ru.rennono.inucar.feature.tryon.setTryOnLabUnlocked
import ru.rennono.inucar.feature.tryon.interior.InteriorLookStore
import ru.rennono.inucar.feature.tryon.interior.WheelShape
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.tryon.TryOnScreens.waitWithClock

/** From MainActivity's Try-on tab: interior tuning and render, the wheel editor, the lab. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class TryOnTabInteriorJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set by launch; stays null if a test fails before launching, and close then skips it.
     */
    private var app: ActivityController<MainActivity>? = null
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        AppStart.network()
        TryOnScreens.fresh()
    }

    @After fun close() {
        app?.let(AppStart::close)
    }

    /**
     * Polls by tag without asserting, so it can serve as a waitWithClock condition.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun text(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Without an intent it launches through AppStart; with one it builds MainActivity from that
     * intent. Either way the controller is kept in app.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        (if (intent == null) AppStart.launch() else Robolectric.buildActivity(MainActivity::class.java, intent).setup()).also { app = it }

    /** Signs in and opens the interior page from the Try-on tab. */
    private fun openInterior(email: String): ActivityController<MainActivity> {
        val activity = launch()
        AppStart.signIn(compose, AppStart.model(activity), email)
        compose.onNodeWithTag("personal-tab-TryOn").performClick()
        // The Try-on tab loads its entries after a delay, so the interior entry is awaited before
        // it is tapped.
        compose.waitWithClock { shown("tryon-open-interior") }
        compose.onNodeWithTag("tryon-open-interior").performScrollTo().performClick()
        compose.waitWithClock { shown("interior-photo-library") }
        return activity
    }

    /**
     * The bundled demo car photo doubles as the cabin photo.
     */
    private val cabin = File("src/main/assets/tryon/Previews/Photo/demo-car.jpg")

    private fun pickCabin(activity: ActivityController<MainActivity>) {
        compose.onNodeWithTag("interior-photo-library").performScrollTo().performClick()
        compose.waitForIdle()
        // Copied into cacheDir so the picker reply can carry a file Uri.
        val picked = File(context.cacheDir, "cabin.jpg").apply { writeBytes(cabin.readBytes()) }
        val shadow = shadowOf(activity.get())
        shadow.receiveResult(checkNotNull(shadow.nextStartedActivityForResult).intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The photo is in once its thumbnail shows: the scene then swaps its tag column for the anchored
        // layout, and a tap under way (its down and up are a clock step apart) would be lost.
        compose.waitWithClock { shown("interior-photo-replace") }
    }

    @Test
    fun interiorPhotoIsRenderedOnTheServer() {
        val email = AppStart.newEmail()
        pickCabin(openInterior(email))
        AppStart.onScreen(compose, compose.onNodeWithTag("interior-preset-sport")).performClick()
        AppStart.onScreen(compose, compose.onNodeWithTag("interior-try-on")).performClick()
        compose.waitWithClock { shown("interior-result-root") }
        // Signs in again with the same email to read the wallet from the test side; this also
        // starts StandIn and evicts the pools.
        val token = TryOnScreens.signIn(email)
        // A new account starts with 5 renders, so one interior render leaves 4.
        assertEquals(4, runBlocking { TryOnApi(accessToken = { token }).let { it.wallet(it.accountId()).allowance?.dailyLeft } })
    }

    @Test
    fun zoneEditIsRenderedDownloadedAndShared() {
        val activity = openInterior(AppStart.newEmail())
        pickCabin(activity)
        AppStart.onScreen(compose, compose.onNodeWithTag("interior-zone-seats")).performClick()
        compose.waitWithClock { shown("interior-material-alcantara") }
        compose.onNodeWithTag("interior-material-alcantara").performScrollTo().performClick()
        compose.onNodeWithTag("interior-color-cognac").performScrollTo().performClick()
        // The seats' line reads the chosen material and colour.
        val chosen = AppStart.string(R.string.volna3_interior_alcantara) + " · " + AppStart.string(R.string.volna3_interior_cognac)
        compose.waitWithClock { compose.onAllNodesWithText(chosen, substring = true).fetchSemanticsNodes().isNotEmpty() }
        AppStart.onScreen(compose, compose.onNodeWithTag("interior-try-on")).performClick()
        compose.waitWithClock { shown("interior-result-root") }
        // The PNG goes to the phone's pictures.
        compose.onNodeWithTag("interior-result-download").performScrollTo().performClick()
        compose.waitWithClock { text(AppStart.string(R.string.volna3_interior_saved)) }
        // The share link goes to the system chooser.
        compose.onNodeWithTag("cloud-garage-share").performScrollTo().performClick()
        compose.waitWithClock { shown("render-share-url") }
        // Only clickable nodes with the share text are matched, and the last of them is tapped.
        compose.onAllNodes(hasText(AppStart.string(R.string.tryon_share)) and hasClickAction()).onLast().performClick()
        // The tap must have started an activity for result, and its intent has to be the system
        // chooser.
        val chooser = checkNotNull(shadowOf(activity.get()).nextStartedActivityForResult).intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    }

    @Test
    fun wheelEditorSavesTheWheelAndOpensTheInterior() {
        // No sign-in here, so the editor works on the guest's data.
        launch()
        compose.waitWithClock { shown("tryon-open-wheel") }
        compose.onNodeWithTag("tryon-open-wheel").performScrollTo().performClick()
        compose.waitWithClock { shown("wheel-shape-flatBottom") }
        compose.onNodeWithTag("wheel-shape-flatBottom").performClick()
        compose.onNodeWithTag("wheel-next").performScrollTo().performClick()
        // Two wheel-next taps move through the editor's steps before wheel-done appears.
        compose.onNodeWithTag("wheel-next").performScrollTo().performClick()
        compose.onNodeWithTag("wheel-done").performScrollTo().performClick()
        compose.waitWithClock { shown("interior-tuning-root") }
        // Without a session the guest's interior look keeps the wheel.
        val saved = InteriorLookStore(File(context.noBackupFilesDir, "tryon/guest/interior-look.json")).load()
        assertEquals(WheelShape.FlatBottom, saved.wheel?.shape)
    }

    @Test
    fun labOpensFromTheProfileSettingsOfADebugBuild() {
        // A debuggable build whose developer mode is on.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // Turns developer mode on before launch, so the Try-on start tab opens on the lab.
        context.setTryOnLabUnlocked(true)
        launch()
        val browse = AppStart.string(R.string.profil_welcome_browse)
        compose.waitWithClock { text(browse) }
        compose.onNodeWithText(browse).performClick()
        // The Try-on start tab opens on the lab's photo page.
        val photoPage = AppStart.string(R.string.volna3_lab_photo_close)
        compose.waitWithClock { text(photoPage) }
        // Leaves the lab page for the Profile tab to reach the lab again through the settings
        // entry.
        compose.onNodeWithTag("personal-tab-Profile").performClick()
        compose.waitWithClock { text(AppStart.string(R.string.profil_settings)) }
        compose.onNodeWithText(AppStart.string(R.string.profil_settings)).performScrollTo().performClick()
        val entry = AppStart.string(R.string.volna3_lab_developer_title)
        compose.waitWithClock { text(entry) }
        compose.onNodeWithText(entry).performScrollTo().performClick()
        val photo = AppStart.string(R.string.volna3_lab_photo_entry)
        compose.waitWithClock { text(photo) }
        compose.onNodeWithText(photo).performClick()
        // The photo page replaces the menu.
        compose.waitWithClock { !text(AppStart.string(R.string.volna3_lab_journal)) && text(photoPage) }
    }
}
