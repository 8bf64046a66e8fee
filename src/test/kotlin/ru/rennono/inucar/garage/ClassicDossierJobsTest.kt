/*
 * Drives the whole app under Robolectric to reach the classic dossier of a purchase candidate. The
 * application is marked debuggable before `MainActivity` is built with the
 * `ui-test-dossier-classic` extra, and the flag is cleared again after the activity is closed. In
 * between, the test signs in, opens the Garage tab and waits for a `Ready` garage. It then creates
 * a future-car candidate from a VIN and waits until the result heading and the label "Марка" are
 * both on screen.
 */
package ru.rennono.inucar.garage

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.Screen

/** The classic dossier of a purchase candidate: a debug build launched with the extra MainActivity lists. */
@RunWith(AndroidJUnit4::class)
class ClassicDossierJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    /**
     * A getter, so each use fetches the current application context rather than one captured when
     * the class was built.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() {
        // Set before `bringUp` and launch so the app reads a debug build from its first start.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        AppStart.bringUp()
        AppStart.freshInstall()
        // `setup()` takes the activity through create, start and resume, so the Compose hierarchy
        // exists before the test touches it.
        app = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java).putExtra("ui-test-dossier-classic", true)).setup()
    }

    @After fun close() {
        AppStart.close(app)
        // The flag lives on the shared application context; clearing it keeps later tests from
        // running as a debug build.
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    }

    /**
     * Searches the unmerged tree so text inside merged clickable rows is still found; a match on
     * any node counts.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aCandidatesClassicDossierShowsItsDecodedIdentity() {
        val model = AppStart.model(app)
        AppStart.signIn(compose, model)
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        // Clicking before the garage is `Ready` could miss the future-car entry, so the test waits
        // for that state first.
        AppStart.waitFor(compose) { (model.screen.value as? Screen.Account)?.garage is GarageContent.Ready }
        compose.onNodeWithText(AppStart.string(R.string.garage_future_title)).performScrollTo().performClick()
        compose.onNodeWithText("VIN").performTextInput("XTA21790000000001")
        compose.onNodeWithText(AppStart.string(R.string.garage_future_create)).performClick()
        // Both texts are required: the result heading alone would pass even if no decoded field
        // were shown.
        AppStart.waitFor(compose) { shown(AppStart.string(R.string.garage_future_result)) && shown("Марка") }
    }
}
