/*
 * Drives MainActivity under Robolectric through the Try-on tab and checks each job the tab offers:
 * configuring a look, searching films, recognising a photo, rendering, pausing, quota refusal,
 * export, history, projects and render links. Each test starts from the activity that start()
 * launches after a fresh install, with network setup and a reset of TryOnScreens, and the compose
 * rule reads whatever that activity shows. Tests that need an account call signIn() first, and
 * only then pick a photo and a film, because the configurator waits on the recognition card.
 * renderElsewhere() signs the same email in again through TryOnApi, so the server already holds a
 * finished render that the UI reaches through history or deep links. Most waits go through
 * waitWithClock with the shown/text helpers.
 */
package ru.rennono.inucar.tryon

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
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
import java.io.File
import java.util.UUID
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
import ru.rennono.inucar.feature.tryon.PendingTryOn
import ru.rennono.inucar.feature.tryon.TryOnApi
import ru.rennono.inucar.feature.tryon.TryOnLook
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.tryon.TryOnScreens.pickDemoPhoto
import ru.rennono.inucar.tryon.TryOnScreens.waitWithClock

/** The Try-on tab's jobs, from MainActivity's start tab against the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class TryOnTabJobsTest {
    /**
     * An empty compose rule launches no activity itself; the activity comes from AppStart.launch()
     * in start() and is swapped in filmSearchFindsFilmsAndVinyl.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set in start() and replaced in filmSearchFindsFilmsAndVinyl; close() tears down whichever
     * controller it holds last.
     */
    private lateinit var app: ActivityController<MainActivity>
    /**
     * A getter, so every use reads the application again rather than keeping one captured at
     * construction.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own email; the UI
     * sign-in and every TryOnScreens.signIn call in the same test use it and so reach one account.
     */
    private val email = AppStart.newEmail()

    /**
     * All setup runs before AppStart.launch(), so the activity starts on a fresh install with the
     * notification permission already granted.
     */
    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppStart.network()
        TryOnScreens.fresh()
        app = AppStart.launch()
    }

    @After fun close() {
        // A test may already have destroyed the activity; closing it a second time is skipped.
        if (!app.get().isDestroyed) AppStart.close(app)
    }

    /**
     * True when at least one node carries the tag; unlike onNodeWithTag, zero matches give false
     * instead of an assertion failure, so it fits inside wait conditions.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Substring match, so a node whose text only contains the given words also counts.
     */
    private fun text(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun string(id: Int, vararg args: Any) = AppStart.string(id, *args)

    /**
     * Needs the activity from start(); it ends only once the film category of the configurator is
     * on screen, which later steps rely on.
     */
    private fun signIn() {
        AppStart.signIn(compose, AppStart.model(app), email)
        // Signing in ends on the Profile tab; back to Try-on.
        compose.onNodeWithTag("personal-tab-TryOn").performClick()
        compose.waitWithClock { shown("tryon-configurator-category-film") }
    }

    /** A render of this account made elsewhere (another device), finished. */
    private fun renderElsewhere(): Pair<TryOnApi, String> = runBlocking {
        // A separate sign-in with this test's email, so the API client acts as the same account
        // the UI uses.
        val token = TryOnScreens.signIn(email)
        val api = TryOnApi(accessToken = { token })
        val owner = api.accountId()
        // Each submit takes a fresh random id, the film stek-dynoshield-black and the demo photo.
        val job = api.submit(PendingTryOn(owner, UUID.randomUUID().toString(), TryOnLook(filmId = "stek-dynoshield-black")), photo)
        // The job is read twice; per the doc comment above, the render counts as finished once
        // this returns.
        repeat(2) { api.job(owner, job.id) }
        // The client comes back too, so a caller can keep acting as that account, as
        // publicShareLinkOpensInTheBrowser does.
        api to job.id
    }

    /**
     * A relative path, resolved against the working directory of the test process.
     */
    private val photo = File("src/main/assets/tryon/Previews/Photo/demo-car.jpg")

    /** Taps [tag] and answers the system photo picker with the demo car. */
    private fun pickPhoto(tag: String) {
        compose.pickDemoPhoto(app, tag)
        // The recognition card is the sign that the picked photo was accepted; chooseFilm and the
        // start button come after it.
        compose.waitWithClock { shown("vehicle-recognition-card") }
    }

    private fun chooseFilm() {
        compose.onAllNodesWithTag("tryon-film").onFirst().performScrollTo().performClick()
        // "· 1" in the category header means exactly one film is chosen, so it fails if the tap
        // did not take or picked more.
        compose.onNodeWithTag("tryon-configurator-category-film").assertTextContains("· 1", substring = true)
    }

    @Test
    fun configuratorOffersTheBundledCatalogs() {
        // No sign-in here: the configurator and its catalogs are reachable straight after launch.
        compose.waitWithClock { shown("tryon-configurator-category-film") }
        chooseFilm()
        compose.onNodeWithTag("tryon-configurator-category-wheels").performScrollTo().performClick()
        compose.onAllNodesWithTag("tryon-option").onFirst().performScrollTo().performClick()
        compose.onNodeWithTag("tryon-configurator-category-wheels").assertTextContains("· 1", substring = true)
        // A preset replaces the look (the first has no wheels); undo brings back the look before it.
        compose.onNodeWithTag("tryon-configurator-category-presets").performScrollTo().performClick()
        compose.onAllNodesWithTag("tryon-option").onFirst().performScrollTo().performClick()
        // The undo control is found by its localised text, not by a tag.
        compose.onNodeWithText(string(R.string.tryon_interior_undo)).performScrollTo().performClick()
        compose.onNodeWithTag("tryon-configurator-category-wheels").assertTextContains("· 1", substring = true)
    }

    @Test
    fun filmCatalogIsRefreshedFromTheServer() {
        // The stand-in serves a newer revision than the bundled films: its new film is offered.
        compose.waitWithClock { text("Оливковый сатин") }
    }

    @Test
    fun filmSearchFindsFilmsAndVinyl() {
        // A debuggable build launched with the vinyl film scope.
        AppStart.close(app)
        // The flag goes onto the shared ApplicationInfo before the activity is built, so it is
        // already set when MainActivity is created.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // setup() runs create, start and resume; the intent carries the vinyl film scope extra.
        app = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java).putExtra("CONFIG_FILM_SCOPE", "vinyl")).setup()
        // Such a build welcomes first; the user looks around.
        compose.waitWithClock { text(string(R.string.profil_welcome_browse)) }
        compose.onNodeWithText(string(R.string.profil_welcome_browse)).performClick()
        compose.waitWithClock { shown("tryon-film-search") }
        compose.onNodeWithTag("tryon-film-search").performScrollTo().performTextInput("глянец")
        // Both expected matches must be present and both other films gone in one check, so the
        // wait holds until the filtered list has settled.
        compose.waitWithClock { text("Чёрный глянец") && text("Оранжевый глянец") && !text("Серый мат") && !text("Зелёный мат") }
    }

    @Test
    fun chosenPhotoIsRecognised() {
        signIn()
        pickPhoto("tryon-choose-photo")
        compose.waitWithClock { text("Lada") }
        // performScrollTo fails when no node has this text, so it doubles as a presence check.
        compose.onNodeWithText(string(R.string.tryon_vehicle_detected)).performScrollTo()
    }

    @Test
    fun renderSpendsTheAllowanceAndOpensTheResult() {
        signIn()
        pickPhoto("tryon-choose-photo")
        chooseFilm()
        // Worked case: the fresh account shows 5 renders for the day before the start.
        compose.waitWithClock { text(string(R.string.tryon_daily_balance, 5)) }
        // assertIsEnabled makes the test fail here, not later, when the start button is disabled.
        compose.onNodeWithTag("tryon-start").performScrollTo().assertIsEnabled().performClick()
        compose.waitWithClock { shown("tryon-result-after") }
        // One render of the daily allowance was spent: back on the configurator, the card shows it.
        compose.runOnIdle { app.get().onBackPressedDispatcher.onBackPressed() }
        // 5 before the render, 4 after: exactly one render was taken from the allowance.
        compose.waitWithClock { text(string(R.string.tryon_daily_balance, 4)) }
    }

    @Test
    fun closingAFreshResultAsksForAReviewOnce() {
        signIn()
        pickPhoto("tryon-choose-photo")
        chooseFilm()
        compose.waitWithClock { text(string(R.string.tryon_daily_balance, 5)) }
        compose.onNodeWithTag("tryon-start").performScrollTo().performClick()
        compose.waitWithClock { shown("tryon-result-after") }
        // Back from the finished render's result spends this version's prompt.
        compose.runOnIdle { app.get().onBackPressedDispatcher.onBackPressed() }
        // Mode 0 is Context.MODE_PRIVATE.
        val reviews = context.getSharedPreferences("tryon-review", 0)
        // The version is written after the back press, so the check waits for the key before
        // reading it.
        compose.waitWithClock { reviews.getString("last-version", null) != null }
        // A new store asked to consume the same version answers false, meaning this version's
        // prompt is already spent: the "once" of the test name.
        assertEquals(false, ru.rennono.inucar.feature.tryon.TryOnReviewStore(context).consume(java.time.Instant.now(), reviews.getString("last-version", null)!!))
    }

    @Test
    fun renderIsPausedAndResumed() {
        signIn()
        pickPhoto("tryon-choose-photo")
        chooseFilm()
        compose.waitWithClock { text(string(R.string.tryon_daily_balance, 5)) }
        compose.onNodeWithTag("tryon-start").performScrollTo().performClick()
        // Paused once the render has its job (the screen's next poll waits on the clock, which stays still here).
        val owner = AppStart.model(app).let { (it.screen.value as ru.rennono.inucar.ui.Screen.Account).handle.accountId }
        val store = ru.rennono.inucar.feature.tryon.tryOnOperationStore(context)
        // A wall-clock deadline of 30 seconds; check throws IllegalStateException once it passes.
        val end = System.currentTimeMillis() + 30_000
        // Each round idles the main looper so posted work runs, then sleeps 20 ms so background
        // threads can store the job id.
        while (store.load(owner)?.jobId == null) { check(System.currentTimeMillis() < end); shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The button shows once the flow has taken the job (just after it is stored).
        AppStart.onScreen(compose, compose.onNodeWithText(string(R.string.tryon_pause))).performClick()
        compose.waitWithClock { shown("tryon-resume") }
        // The button shows at once; the pause is stored on a background thread.
        compose.waitWithClock { store.load(owner)?.paused == true }
        // Resuming must carry the render through to its result screen.
        compose.onNodeWithTag("tryon-resume").performScrollTo().performClick()
        compose.waitWithClock { shown("tryon-result-after") }
    }

    @Test
    fun spentAllowanceIsRefusedWith402() {
        signIn()
        pickPhoto("tryon-choose-photo")
        chooseFilm()
        compose.waitWithClock { text(string(R.string.tryon_daily_balance, 5)) }
        // Another device spends today's renders meanwhile: the server refuses this one.
        val token = TryOnScreens.signIn(email)
        runBlocking {
            val api = TryOnApi(accessToken = { token })
            val owner = api.accountId()
            // Five submits, as many as the balance of 5 read above, so the server's allowance is
            // empty before this device starts.
            repeat(5) { api.submit(PendingTryOn(owner, UUID.randomUUID().toString(), TryOnLook(filmId = "stek-dynoshield-black")), photo) }
        }
        compose.onNodeWithTag("tryon-start").performScrollTo().performClick()
        compose.waitWithClock { shown("tryon-quota-empty") }
        // The refusal shows both the empty-quota block and the no-credits message.
        compose.onNodeWithTag("tryon-message").assertTextContains(string(R.string.tryon_no_credits))
        // The "how to get attempts" dialog, and the allowance's invite link shared through the chooser.
        compose.onNodeWithText(string(R.string.tryon_how_to_get)).performScrollTo().performClick()
        compose.waitWithClock { text(string(R.string.tryon_understood)) }
        compose.onNodeWithText(string(R.string.tryon_understood)).performClick()
        compose.onNodeWithTag("tryon-invite").performScrollTo().performClick()
        // generateSequence stops at the first null, so first() throws NoSuchElementException when
        // no chooser was started.
        val chooser = generateSequence { shadowOf(app.get()).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // A missing EXTRA_TEXT gives null, which does not equal true, so the assertion fails.
        assertEquals(true, shared.getStringExtra(Intent.EXTRA_TEXT)?.startsWith("https://app.example/api/ios/v1/invite/"))
    }

    @Test
    fun resultIsSavedSharedAndDeletedFromHistory() {
        signIn()
        // The render exists on the server before history is opened, so the history list must load
        // it from there.
        renderElsewhere()
        compose.onNodeWithTag("tryon-open-history").performScrollTo().performClick()
        compose.waitWithClock { shown("tryon-history-item") }
        compose.onNodeWithTag("tryon-history-item").performClick()
        compose.waitWithClock { shown("tryon-save-gallery") }
        compose.onNodeWithTag("tryon-save-gallery").performScrollTo().performClick()
        compose.waitWithClock { shown("tryon-export-message") }
        compose.onNodeWithTag("tryon-export-message").assertTextContains(string(R.string.tryon_saved))
        compose.onNodeWithTag("cloud-garage-share").performScrollTo().performClick()
        compose.waitWithClock { shown("render-share-url") }
        // Back from the share screen; history is opened again to reach the delete control.
        compose.runOnIdle { app.get().onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("tryon-open-history").performScrollTo().performClick()
        compose.waitWithClock { shown("tryon-history-delete") }
        compose.onNodeWithTag("tryon-history-delete").performScrollTo().performClick()
        // The empty-history text appears only once the single render this test made is gone.
        compose.waitWithClock { text(string(R.string.tryon_history_empty)) }
    }

    @Test
    fun resultIsExportedToAChosenFile() {
        signIn()
        val (_, id) = renderElsewhere()
        // ActivityController.newIntent delivers the render deep link to the running activity as a
        // new intent.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("inucar://render/$id")))
        compose.waitWithClock { shown("tryon-result-after") }
        compose.onNodeWithText(string(R.string.tryon_download_result)).performScrollTo().performClick()
        // Idle first, so the create-document request has been started before it is read.
        compose.waitForIdle()
        // The system's create-document picker answers with the file the user chose.
        val target = File(context.cacheDir, "exported.jpg").apply { delete() }
        val activity = shadowOf(app.get())
        // checkNotNull throws when no activity was started for a result.
        val request = checkNotNull(activity.nextStartedActivityForResult)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // Answers the request as the picker would: RESULT_OK with the chosen file's Uri.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        compose.waitWithClock { shown("tryon-export-message") }
        compose.onNodeWithTag("tryon-export-message").assertTextContains(string(R.string.tryon_saved))
        // JPEG data begins with the byte 0xFF, so the file holds image data rather than being
        // empty.
        assertEquals(0xFF.toByte(), target.readBytes().first())
    }

    @Test
    fun projectIsSavedAndContinued() {
        signIn()
        pickPhoto("tryon-choose-photo")
        chooseFilm()
        compose.onNodeWithTag("tryon-save-project").performScrollTo().performClick()
        compose.waitWithClock { text(string(R.string.tryon_project_saved_detail)) }
        compose.onNodeWithText(string(R.string.tryon_projects)).performScrollTo().performClick()
        // Exact text match, unlike text(), which matches substrings.
        compose.waitWithClock { compose.onAllNodesWithText(string(R.string.tryon_project)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(string(R.string.tryon_project)).onFirst().performClick()
        val resume = string(R.string.tryon_continue_exterior)
        // The button must be present and carry an OnClick action; text() is checked first, so
        // fetchSemanticsNode, which throws on no match, only runs once the text exists.
        compose.waitWithClock { text(resume) && compose.onNodeWithText(resume).fetchSemanticsNode().config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick) }
        compose.onNodeWithText(resume).performScrollTo().performClick()
        // The configurator opens again with the project's photo and look.
        compose.waitWithClock { shown("tryon-configurator") }
        // The restored look still has its one film.
        compose.onNodeWithTag("tryon-configurator-category-film").assertTextContains("· 1", substring = true)
        compose.onNodeWithTag("vehicle-recognition-card").assertExists()
    }

    @Test
    fun renderLinkOpensTheResult() {
        signIn()
        val (_, id) = renderElsewhere()
        // The same deep link the export test uses; it alone must open the result.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("inucar://render/$id")))
        compose.waitWithClock { shown("tryon-result-after") }
    }

    @Test
    fun publicShareLinkOpensInTheBrowser() {
        // No UI sign-in: the share is made through the API alone.
        val (api, id) = renderElsewhere()
        // The share call runs through AppStart.offMain; create = true asks for a new link, and
        // checkNotNull throws when none is available.
        val link = AppStart.offMain(compose) { checkNotNull(api.share(api.accountId(), id, UUID.randomUUID().toString(), create = true).availableLink) }
        // The last path segment of the public link is the share token the app's own scheme
        // carries.
        val token = checkNotNull(Uri.parse(link.url).lastPathSegment)
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("inucar://render-share/$token")))
        // MainActivity hands the share's public page to the browser (a Custom Tab).
        var opened: Intent? = null
        // Started intents are drained until the first one with an https scheme; the lambda stores
        // it in opened.
        compose.waitWithClock { opened = generateSequence { shadowOf(app.get()).nextStartedActivity }.firstOrNull { it.data?.scheme == "https" }; opened != null }
        // The public page is opened with the in-app query parameter appended to the token path.
        assertEquals("https://app.example/api/ios/v1/public/render-shares/$token?in-app=1", opened!!.dataString)
    }
}
