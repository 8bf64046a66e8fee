/*
 * Drives the studio workspace through the main activity under Robolectric, from a studio account
 * to a shared render. After sign-in, the account gets a studio tier in the wallet routes, and a
 * client and car are written to its book while the app is closed. A new process launch opens the
 * workspace. Its add action leads to a try-on for the chosen car, where the test picks the demo
 * photo and a film and waits for the result. It then polls the book until a look for that car
 * exists, goes back to the car's page, and checks that sharing sends an image through the studio
 * file authority and that the page reopens try-on.
 */
package ru.rennono.inucar.tryon

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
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
import ru.rennono.inucar.papers.freshFileProviders
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.stubs.WalletRoutes
import ru.rennono.inucar.tryon.TryOnScreens.pickDemoPhoto
import ru.rennono.inucar.tryon.TryOnScreens.waitWithClock

/** Try-on for a studio car from the workspace, from MainActivity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class StudioTryOnJobsTest {
    /**
     * An empty compose rule, because the activity is launched by `AppStart.launch`, not by the
     * rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The preparation runs in this order and `launch` comes last, so the activity starts after the
     * install reset, the granted notification permission, network setup and fresh try-on and file
     * provider state.
     */
    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppStart.network()
        TryOnScreens.fresh()
        freshFileProviders()
        app = AppStart.launch()
    }

    @After fun close() {
        // Skips an activity that is already destroyed.
        if (!app.get().isDestroyed) AppStart.close(app)
    }

    /**
     * Reports presence without asserting, so it can serve as a wait predicate that stays false
     * until the node appears.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun string(id: Int) = AppStart.string(id)
    /**
     * Substring text plus a click action: it matches labels that carry more text and skips plain
     * text nodes with the same words.
     */
    private fun clickable(text: String) = hasText(text, substring = true) and hasClickAction()

    @Test
    fun studioCarRenderIsSavedToTheCarAndShared() {
        // A studio account (its tier set in the stand-in's wallet, as the purchase would) with a client's car in its book.
        val id = AppStart.signIn(compose, AppStart.model(app)).handle.accountId
        // The studio entry is keyed by the signed-in account id, so the relaunched app sees this
        // account as a studio with a standard tier and device storage.
        WalletRoutes.studios[id] = buildJsonObject { put("tier", "standard"); put("storage", "device") }
        // The app is closed before the book is written, and the new launch reads the book.
        AppStart.close(app)
        // Fresh ids for the client and the car. The car refers to its client through `client`.
        val (client, car) = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        // The book writes run through `offMain`, off the main thread.
        AppStart.offMain(compose) {
            val book = StudioBookStore(context.filesDir, id)
            book.saveClient(StudioClient(client, Instant.now(), "Анна Смирнова", "+7 900 000-00-00"))
            book.saveCar(StudioCar(car, client, Instant.now(), "Kia", "Rio", plate = "А123ВС77", vin = "", color = "белый"))
        }
        // A new process and a new launch, so the workspace starts from what is on disk.
        AppStart.newProcess()
        app = AppStart.launch()

        // The workspace's quick action: try-on for a car chosen in the chooser.
        val add = hasContentDescription(string(R.string.sw_nav_add), substring = true)
        // Waits until the add action exists before clicking, because `onNode` would fail if the
        // node were missing.
        compose.waitWithClock { compose.onAllNodes(add).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(add).performClick()
        compose.waitWithClock { compose.onAllNodes(clickable(string(R.string.sw_quick_tryon_hint))).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(clickable(string(R.string.sw_quick_tryon_hint))).onFirst().performClick()
        // The chooser (a dialog with a search field) opens once the sheet has gone and the book is read.
        AppStart.tapInDialog(compose, "Rio", exact = false)

        // A photo from the picker, a film, the render against the stand-in.
        compose.waitWithClock { shown("tryon-choose-photo") }
        compose.pickDemoPhoto(app)
        compose.waitWithClock { shown("vehicle-recognition-card") }
        // Takes the first film. `performScrollTo` brings it on screen first in the tall layout.
        compose.onAllNodesWithTag("tryon-film").onFirst().performScrollTo().performClick()
        // Waits until a start node no longer carries the Disabled property. The next line asserts
        // it is enabled before clicking.
        compose.waitWithClock { compose.onAllNodesWithTag("tryon-start").fetchSemanticsNodes().any { SemanticsProperties.Disabled !in it.config } }
        compose.onNodeWithTag("tryon-start").performScrollTo().assertIsEnabled().performClick()
        compose.waitWithClock { shown("tryon-result-after") }

        // The finished render is saved to the car as its look.
        val records = checkNotNull(AppStart.model(app).records.value)
        // This reader gets the model's records, unlike the writer opened before the relaunch.
        val book = StudioBookStore(context.filesDir, id, records)
        // Reads the book off the main thread on each poll until some look names the car, comparing
        // ids without regard to case.
        compose.waitWithClock { AppStart.offMain(compose) { book.read() }.book.looks.any { it.carID.equals(car, true) } }

        // Back in the workspace, the car's page shares the look as an image.
        repeat(5) { if (shown("tryon-result-after") || shown("tryon-configurator")) compose.runOnIdle { app.get().onBackPressedDispatcher.onBackPressed() } }
        compose.onNode(hasContentDescription(string(R.string.sw_nav_menu)) and hasClickAction()).performClick()
        compose.waitWithClock { compose.onAllNodes(clickable(string(R.string.sw_nav_cars))).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(clickable(string(R.string.sw_nav_cars))).onFirst().performClick()
        compose.waitWithClock { compose.onAllNodes(clickable("Rio")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(clickable("Rio")).onFirst().performScrollTo().performClick()
        compose.waitWithClock { compose.onAllNodes(clickable(string(R.string.sw_share))).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(clickable(string(R.string.sw_share))).onFirst().performScrollTo().performClick()
        var chooser: Intent? = null
        // Drains the activities the shadow has seen start and keeps the first chooser, repeating
        // inside the wait until the share has started one.
        compose.waitWithClock { chooser = generateSequence { shadowOf(app.get()).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; chooser != null }
        // The shared intent is carried inside the chooser as its EXTRA_INTENT.
        val shared = checkNotNull(chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
        assertEquals(Intent.ACTION_SEND, shared.action)
        // The stream's authority shows the image was offered through the studio files provider.
        assertEquals("ru.rennono.inucar.studiofiles", shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        // The car's page opens the try-on for it too.
        compose.onAllNodes(clickable(string(R.string.sw_car_try_on))).onFirst().performScrollTo().performClick()
        compose.waitWithClock { shown("tryon-tab") }
    }
}
