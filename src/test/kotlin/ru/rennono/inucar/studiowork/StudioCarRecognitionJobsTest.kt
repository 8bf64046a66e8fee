package ru.rennono.inucar.studiowork

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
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
import ru.rennono.inucar.feature.studiowork.StudioCarRecognitionApi
import ru.rennono.inucar.feature.studiowork.StudioClient
import ru.rennono.inucar.papers.freshFileProviders
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.stubs.StandIn
import ru.rennono.inucar.stubs.WalletRoutes

/**
 * Runs from MainActivity with a Standard studio account whose device book holds one
 * client: on her page a car is added with a gallery photo, whose make and model the stand-in's
 * vehicle-recognition fills in; offline the form falls back to the on-device recogniser.
 * "Offline" points studio-backend.example at a closed port in this run's hosts file.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudioCarRecognitionJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var accountId: String
    private val hosts = File(System.getProperty("jdk.net.hosts.file"))
    private var onlineHosts: String? = null

    @After fun close() {
        onlineHosts?.let(hosts::writeText)
        if (::app.isInitialized) AppStart.close(app)
    }

    /** Brings the workspace up, opens the client's page and its car form, and picks the demo photo. */
    private fun pickPhotoInCarForm() {
        AppStart.bringUp()
        AppStart.freshInstall()
        freshFileProviders()
        app = AppStart.launch()
        accountId = AppStart.signIn(compose, AppStart.model(app)).handle.accountId
        WalletRoutes.studios[accountId] = buildJsonObject { put("tier", "standard"); put("storage", "device") }
        AppStart.close(app)
        runBlocking { StudioBookStore(app.get().filesDir, accountId).saveClient(StudioClient(CLIENT, Instant.now(), "Анна Смирнова", "+7 900 000-00-00")) }
        AppStart.newProcess()
        app = AppStart.launch()
        AppStart.waitFor(compose, 30) { compose.onAllNodesWithTag("personal-tab-Studios").fetchSemanticsNodes().isEmpty() &&
            AppStart.string(R.string.sw_nav_orders) in AppStart.texts(app.get().window.decorView) }
        click(hasContentDescription(AppStart.string(R.string.sw_nav_menu)))
        click(hasText(AppStart.string(R.string.sw_nav_clients)) and hasClickAction())
        click(hasText("Анна Смирнова") and hasClickAction())
        click(hasText("Добавить авто") and hasClickAction())
        // From here on a dialog with text fields is open: its semantics are read by hand.
        AppStart.tapInDialog(compose, AppStart.string(R.string.sw_photo_gallery))
        val photo = File(app.get().cacheDir, "car.jpg")
        photo.writeBytes(File("src/main/assets/tryon/Previews/Photo/demo-car.jpg").readBytes())
        var picker: Intent? = null
        AppStart.pumpUntil(compose) { picker = shadowOf(app.get()).nextStartedActivityForResult?.intent; picker != null }
        shadowOf(app.get()).receiveResult(picker!!, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    private fun click(matcher: SemanticsMatcher) {
        try { AppStart.waitFor(compose, 30) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() } }
        catch (e: IllegalStateException) { throw AssertionError(AppStart.texts(app.get().window.decorView).toString(), e) }
        AppStart.onScreen(compose, compose.onAllNodes(matcher).onFirst()).performClick()
    }

    private fun dialogShows(text: String) = text in AppStart.dialogTexts()

    /** The typed value of the dialog's field labelled [label]. */
    private fun field(label: Int): String? = AppStart.dialogNode(compose) { n: SemanticsNode ->
        SemanticsActions.SetText in n.config &&
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == AppStart.string(label) } == true
    }.config.getOrNull(SemanticsProperties.EditableText)?.text

    private fun recognitionCalls() = StandIn.log.takeIf { it.exists() }?.readLines().orEmpty().count { "studio-backend.example/api/ios/v1/vehicle-recognition" in it }

    /** The stand-in recognises the photo's car; saved, the client's car carries make, model and photo. */
    @Test
    fun carPhotoIsRecognisedAndSaved() {
        pickPhotoInCarForm()
        AppStart.pumpUntil(compose) { dialogShows(AppStart.string(R.string.sw_recognition_confirm, "Lada Vesta")) }
        assertEquals("Lada", field(R.string.sw_brand_car))
        assertEquals("Vesta", field(R.string.sw_model))
        AppStart.tapInDialog(compose, AppStart.string(R.string.sw_save))
        AppStart.pumpUntil(compose) { AppStart.dialogTexts().isEmpty() }
        val saved = AppStart.offMain(compose) {
            StudioBookStore(app.get().filesDir, accountId, AppStart.model(app).records.value!!).read()
        }
        val car = saved.book.cars.single { it.clientID == CLIENT }
        assertEquals("Lada" to "Vesta", car.brand to car.model)
        assertTrue(car.photoFileName!! in saved.files)
    }

    /** Without a connection to the service the on-device recogniser answers; it has no car model, so the form says so and stays blank. */
    @Test
    fun offlineRecognitionFallsBackToTheDevice() {
        val text = hosts.readText()
        onlineHosts = text
        hosts.writeText(text.lines().joinToString("\n") { if (it.endsWith(" studio-backend.example")) "127.0.0.1 studio-backend.example" else it })
        (StudioCarRecognitionApi::class.java.getDeclaredField("defaultClient").apply { isAccessible = true }.get(null) as OkHttpClient)
            .connectionPool.evictAll()
        val calls = recognitionCalls()
        pickPhotoInCarForm()
        AppStart.pumpUntil(compose) { dialogShows(AppStart.string(R.string.sw_recognition_unavailable)) }
        assertEquals("", field(R.string.sw_brand_car))
        assertEquals(calls, recognitionCalls())
    }
}

private const val CLIENT = "5b0c7a52-3f0e-4b8e-9a51-6c2d1e0f4a11"
