/*
 * Drives MainActivity end to end under Robolectric: a signed-in user saves a garage car, runs a
 * try-on on the demo photo, opens the offer form, picks a studio from the directory and sends a
 * comment through the client chat. The test then switches to the studio side with its own
 * StudioChatApi, authenticated by the owner's token, and checks that the single dialog carries the
 * car's nickname and the comment before it opens the chat in the UI. Setup in start runs in a
 * fixed order and ends with the launch, so every stub and reset is in place before the activity
 * exists.
 */
package ru.rennono.inucar.studios.chat

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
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
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.saveVehicle
import ru.rennono.inucar.feature.studiowork.chat.StudioChatApi
import ru.rennono.inucar.feature.studiowork.chat.StudioChatSide
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.studios.standInAccount
import ru.rennono.inucar.stubs.StudioChatRoutes
import ru.rennono.inucar.tryon.TryOnScreens
import ru.rennono.inucar.tryon.TryOnScreens.pickDemoPhoto
import ru.rennono.inucar.tryon.TryOnScreens.waitWithClock
import ru.rennono.inucar.tryon.TryOnTabJobsTest

/** A quote request from a try-on render to a studio, through the chat, from MainActivity's Try-on tab. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class ChatQuoteJobsTest {
    /**
     * An empty rule launches no activity; start launches MainActivity itself, and the rule finds
     * its compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Directory studio id; it is mapped to the owner's account in StudioChatRoutes.owners so that
     * account's studio-side API lists the dialog.
     */
    private val studio = "a1b2c3d4e5f6"

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        // Granted on the shadow application before launch, so any notification permission check in
        // the run already sees it granted.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppStart.network()
        TryOnScreens.fresh()
        (StudioHttp::class.java.getDeclaredField("Client").apply { isAccessible = true }.get(null) as okhttp3.OkHttpClient).connectionPool.evictAll()
        // Launched last, after the idle pooled connections of the shared StudioHttp client were
        // evicted, so its first request opens a new connection.
        app = AppStart.launch()
    }

    @After fun close() {
        // Skips closing when the activity is already destroyed, so a test that ended it itself
        // doesn't close it twice.
        if (!app.get().isDestroyed) AppStart.close(app)
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so these helpers can be polled
     * inside waitWithClock.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Substring match: "Vesta" also matches a node reading "Lada Vesta".
     */
    private fun text(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun quoteFromTheRenderReachesTheStudioAndOpensTheChat() {
        val model = AppStart.model(app)
        AppStart.signIn(compose, model)
        val owner = standInAccount()
        // Set after sign-in and before the quote is sent, so the request to this studio reaches an
        // owner whose token is used below.
        StudioChatRoutes.owners[studio] = owner.id
        // The garage car is shown under the name the try-on gives the recognised car.
        AppStart.offMain(compose) { model.records.value!!.saveVehicle(UUID.randomUUID().toString(), VehicleInfo(nickname = "Lada · Vesta", brand = "Lada", modelName = "Vesta"), VehicleInfo(), true, false, null) }
        compose.onNodeWithTag("personal-tab-TryOn").performClick()
        compose.waitWithClock { shown("tryon-configurator-category-film") }

        // A photo from the picker, recognised by the stand-in, confirmed as it was recognised.
        compose.pickDemoPhoto(app)
        compose.waitWithClock { text("Vesta") }
        compose.onNodeWithTag("vehicle-recognition-refine").performScrollTo().performClick()
        // Refine and then done, with no field edited, confirms the car as it was recognised.
        AppStart.tapInDialog(compose, AppStart.string(R.string.tryon_vehicle_done))
        compose.onAllNodesWithTag("tryon-film").onFirst().performScrollTo().performClick()
        // Waits for the daily balance text with 5 formatted into it before the render is started.
        compose.waitWithClock { text(AppStart.string(R.string.tryon_daily_balance, 5)) }
        // assertIsEnabled makes a disabled start button fail here instead of the click doing
        // nothing.
        compose.onNodeWithTag("tryon-start").performScrollTo().assertIsEnabled().performClick()
        compose.waitWithClock { shown("tryon-result-after") }

        // The offer form: the studio from the directory, the car, a comment; sent through the client chat.
        compose.onNodeWithTag("tryon-offer").performScrollTo().performClick()
        // Both the tag and a case-sensitive substring must match, so only that studio's directory
        // card is picked.
        val card = hasTestTag("studio-quote-studio") and hasText("Блеск Центр", substring = true, ignoreCase = false)
        compose.waitWithClock { compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(card).performScrollTo().performClick()
        compose.onNodeWithText(AppStart.string(R.string.w2_chat_comment)).performScrollTo().performTextInput("Сколько стоит оклейка?")
        compose.onNodeWithTag("studio-quote-send").performScrollTo().performClick()
        compose.waitWithClock { shown("studio-quote-open-chat") }

        // The studio has the request with the car and the comment.
        val asStudio = StudioChatApi(StudioHttp({ owner.token }), StudioChatSide.Studio)
        // offMain keeps the network call off the main thread; single() fails unless exactly one
        // dialog exists for the studio.
        val dialog = AppStart.offMain(compose) { asStudio.dialogs(null) }.single()
        assertEquals("Lada · Vesta", dialog.vehicle)
        assertEquals("Сколько стоит оклейка?", dialog.lastMessage.text)
        compose.onNodeWithTag("studio-quote-open-chat").performScrollTo().performClick()
        // Done once the comment is visible and no node tagged studio-quote remains, so the form
        // has given way to the chat.
        compose.waitWithClock { text("Сколько стоит оклейка?") && !shown("studio-quote") }
    }
}
