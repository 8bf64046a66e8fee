/*
 * Drives the whole app under Robolectric to check that a scheme made from a picked photo ends up
 * as the saved draft's sketch. Setup installs fresh, marks the network as validated, launches
 * MainActivity and keeps its view model, which EuroSteps reads through a lambda. The test signs in
 * and walks the wizard to the sketch page with the shared steps. It answers the gallery pick with
 * a file Uri through Robolectric's shadow, submits, and then polls the draft files on disk.
 */
package ru.rennono.inucar.papers

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.europrotocol.EuroDraft
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/** The sketch page's scheme from photos: a signed-in driver picks a photo, the scheme service (stand-in) draws the sketch into the draft. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EuroSchemeJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    /**
     * The lambda defers reading model, which is lateinit and only assigned in start; reading it
     * while the class is constructed would throw UninitializedPropertyAccessException.
     */
    private val steps = EuroSteps(compose) { model }

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        // The phone is on a working (validated) network, which the page asks before offering the scheme.
        AppStart.network()
        app = AppStart.launch()
        model = AppStart.model(app)
    }

    @After fun close() = AppStart.close(app)

    @Test
    fun schemeFromAPhotoFillsTheSketch() = with(steps) {
        AppStart.signIn(compose, model)
        // Records must be non-null first, because openWizard saves the vehicle through
        // model().records.value!!.
        AppStart.waitFor(compose) { model.records.value != null }
        openWizard(); answerEligible(); toDriverA()
        tap(R.string.europrotocol_complete_b)
        tap(R.string.europrotocol_draw)
        tap(hasTestTag("euro-scheme-photos"))
        tap(R.string.europrotocol_scheme_gallery)
        // The gallery tap started an activity for result, and its intent is needed to deliver the
        // reply to that same request; checkNotNull fails the test if nothing was started.
        val pick = checkNotNull(shadowOf(app.get()).nextStartedActivityForResult)
        // A blank 64 by 48 bitmap is compressed to JPEG at quality 90 into the cache, so the Uri
        // points at an actual image file.
        val photo = File(app.get().cacheDir, "crossing.jpg").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        shadowOf(app.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The label for photo 1 appearing shows the pick was taken in, so submit is not tapped
        // before a photo is attached.
        AppStart.waitFor(compose) { count(AppStart.string(R.string.europrotocol_scheme_photo_number, 1)) > 0 }
        tap(hasTestTag("euro-scheme-submit"))
        // The stand-in's scheme (two roads and the impact) becomes the draft's sketch.
        val json = Json { ignoreUnknownKeys = true }
        // Drafts are searched recursively under noBackupFilesDir/europrotocol by file name, and
        // the lambda walks the folder again on every poll.
        val drafts = { File(app.get().noBackupFilesDir, "europrotocol").walk().filter { it.name == "draft.json" } }
        // Waits up to 30 seconds; a file that does not decode yet counts as false through
        // runCatching, so polling goes on instead of throwing.
        AppStart.waitFor(compose, 30) {
            drafts().any { runCatching { json.decodeFromString(EuroDraft.serializer(), it.readText()).notice.sketch.roads.size == 2 }.getOrDefault(false) }
        }
    }
}
