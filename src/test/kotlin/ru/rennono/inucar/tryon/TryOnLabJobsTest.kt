/*
 * Drives MainActivity through the lab workshop's pages, launched with the debuggable flag and four
 * try-on launch extras: the photo recolour, the live camera with its demo photo, a sketch saved as
 * a project that then shows under projects, and the journal. Each test starts from a fresh install
 * with the try-on HTTP pools evicted, and closes the activity afterwards if one was launched.
 * Every step goes through tap, which polls with waitWithClock until the string is on screen before
 * it clicks. pickAndRecolour answers the pending photo picker with a generated JPEG and waits for
 * the placement view.
 */
package ru.rennono.inucar.tryon

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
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
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.tryon.TryOnScreens.waitWithClock

/** The lab workshop of a debuggable build, opened by MainActivity's launch extras (no lab password). */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class TryOnLabJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Stays null until the test launches the activity, so close does nothing if the test fails
     * before that.
     */
    private var app: ActivityController<MainActivity>? = null
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs before each test; TryOnScreens.fresh evicts the pooled connections of the try-on
     * clients so this test's requests open new ones.
     */
    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        TryOnScreens.fresh()
    }

    @After fun close() { app?.let(AppStart::close) }

    private fun string(id: Int) = AppStart.string(id)
    /**
     * Fetches nodes instead of asserting, so waitWithClock can poll the result without an
     * exception; it matches the whole text exactly.
     */
    private fun text(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun described(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    private fun tap(id: Int) {
        compose.waitWithClock { text(string(id)) }
        // onFirst tolerates the same string on several nodes, and performScrollTo brings the node
        // into view before the click.
        compose.onAllNodesWithText(string(id)).onFirst().performScrollTo().performClick()
    }

    /** Answers the lab's photo picker with a red car on a grey street and recolours the car chosen on it. */
    private fun pickAndRecolour() {
        tap(R.string.volna3_lab_photo_pick)
        // Lets the click start the picker, so nextStartedActivityForResult below has an intent to
        // answer.
        compose.waitForIdle()
        // A 320×240 grey frame with a red 200×90 rectangle from (60, 80) to (260, 170) as the car.
        val car = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply { drawColor(Color.rgb(128, 128, 128)); drawRect(60f, 80f, 260f, 170f, Paint().apply { color = Color.rgb(200, 20, 20) }) }
        }
        // Written as JPEG at quality 95 into cacheDir, so the reply can carry a file Uri.
        val picked = File(context.cacheDir, "lab-car.jpg").apply { outputStream().use { car.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
        val shadow = shadowOf(app!!.get())
        // checkNotNull fails the test if the tap started no activity for result; the reply reaches
        // the activity as if the picker had returned this file.
        shadow.receiveResult(checkNotNull(shadow.nextStartedActivityForResult).intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        tap(R.string.tryon_polygon_option)
        compose.waitWithClock { described(string(R.string.volna3_lab_photo_placement)) }
    }

    /**
     * runOnIdle runs the back press on the UI thread once pending Compose work has settled.
     */
    private fun back() = compose.runOnIdle { app!!.get().onBackPressedDispatcher.onBackPressed() }

    @Test
    fun workshopPagesRunFromTheLaunchExtras() {
        // Set before the activity is built, so the launch already sees a debuggable build when it
        // reads the extras.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val extras = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
            .putExtra("TRYON_DEVELOPER_MODE", "1").putExtra("TRYON_PHOTO_PREVIEW", "1")
            .putExtra("TRYON_LAB_WORKSHOP", "1").putExtra("TRYON_LIVE_DEMO", "1")
        // setup() takes the activity through create, start and resume before the first tap.
        app = Robolectric.buildActivity(MainActivity::class.java, extras).setup()
        tap(R.string.profil_welcome_browse)
        // The Try-on start tab opens on the workshop's menu. Photo: the picked car is recoloured.
        tap(R.string.volna3_lab_photo_entry)
        pickAndRecolour()
        // Returns from the photo page to the workshop menu for the next entry.
        back()
        // Live camera, shown with the demo photo in place of the device's camera.
        tap(R.string.volna3_lab_live_title)
        // Both the live description and the demo camera label must be present in the same poll.
        compose.waitWithClock { described(string(R.string.volna3_lab_live_description)) && text(string(R.string.volna3_lab_camera_demo)) }
        back()
        // Sketch: the recoloured car is kept as a lab project.
        tap(R.string.volna3_lab_local_create)
        pickAndRecolour()
        // Continue, use and save follow each other, each waiting for its own button to appear.
        tap(R.string.volna3_lab_continue)
        tap(R.string.volna3_lab_local_use)
        tap(R.string.volna3_lab_local_save)
        compose.waitWithClock { text(string(R.string.volna3_lab_local_saved)) }
        // Two back presses are taken before the projects entry is tapped.
        back()
        back()
        tap(R.string.volna3_lab_projects)
        // Passes once the saved project's film line shows and the empty-projects title is gone.
        compose.waitWithClock { text("STEK · DS-01 · DYNOshield Black") && !text(string(R.string.tryon_projects_empty_title)) }
        back()
        // The lab journal: the papers journal over the lab's own records.
        tap(R.string.volna3_lab_journal)
        // Waits until the journal title is shown with neither a retry button nor a loading label,
        // meaning its records loaded without error.
        compose.waitWithClock { text(string(R.string.volna3_lab_journal)) && !text(string(R.string.volna3_lab_retry)) && !text(string(R.string.tryon_loading)) }
    }
}
