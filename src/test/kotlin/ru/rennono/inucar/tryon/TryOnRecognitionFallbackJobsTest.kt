/*
 * Checks that when the network is reported as not validated, a picked photo is analysed on the
 * device. The screen then asks for a full photo of the car and shows neither a Lada suggestion nor
 * the transfer option. Setup grants notification permission, calls AppStart.network() and launches
 * MainActivity. The test signs in, opens the Try-on tab and waits for the photo button before
 * switching the network, so the tab loads while the network still counts as validated.
 */
package ru.rennono.inucar.tryon

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertFalse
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
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.tryon.TryOnScreens.pickDemoPhoto
import ru.rennono.inucar.tryon.TryOnScreens.waitWithClock

/** The Try-on tab's vehicle recognition on the device, when the server can't be reached. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class TryOnRecognitionFallbackJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Assigned in start, before any test body runs.
     */
    private lateinit var app: ActivityController<MainActivity>
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppStart.network()
        TryOnScreens.fresh()
        app = AppStart.launch()
    }

    @After fun close() {
        // Skips closing when the activity is already destroyed.
        if (!app.get().isDestroyed) AppStart.close(app)
    }

    /**
     * substring = true matches text inside longer labels, so "Lada" is found within any line
     * naming a model.
     */
    private fun text(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun withoutInternetThePhotoIsAnalysedOnTheDevice() {
        AppStart.signIn(compose, AppStart.model(app))
        compose.onNodeWithTag("personal-tab-TryOn").performClick()
        compose.waitWithClock { compose.onAllNodesWithTag("tryon-choose-photo").fetchSemanticsNodes().isNotEmpty() }
        // The phone joins a network that has no internet access (not validated), e.g. a captive portal.
        AppStart.network(validated = false)
        // Answers the system picker with the bundled demo car; waitWithClock below then gives the
        // analysis clock time to finish.
        compose.pickDemoPhoto(app)
        // The device reads the photo (299×400, too small to tell the car) and leaves the car to the user.
        compose.waitWithClock { text(AppStart.string(R.string.tryon_vehicle_choose_full_photo)) }
        // performScrollTo fails if the clarify option is missing, so this step also asserts that
        // it is present.
        compose.onNodeWithText(AppStart.string(R.string.tryon_vehicle_clarify)).performScrollTo()
        // No model name from the photo may appear, since the device could not tell the car.
        assertFalse(text("Lada"))
        assertFalse(text(AppStart.string(R.string.tryon_vehicle_transfer)))
    }
}
