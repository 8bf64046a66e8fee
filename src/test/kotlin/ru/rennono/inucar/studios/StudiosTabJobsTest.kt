/*
 * Drives the Studios tab end to end under Robolectric. Each test starts from a fresh install and
 * drops the pooled connections of the studio HTTP client. It then launches MainActivity, signs in
 * with a new email and waits for the directory to show a known studio. The tests search by city,
 * work a studio page (dial, report, block, unblock), open a showcase page, go from tariffs to a
 * trial lead, and open a chat seeded by a second session of the same account. Dialog steps turn
 * the Compose clock to manual and pump the looper, then turn auto-advance back on before any wait
 * for idle.
 */
package ru.rennono.inucar.studios

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.stubs.StudiosRoutes
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/**
 * The Studios tab's jobs from MainActivity, signed in, against the stand-in's directory.
 * A tall phone, so the whole directory grid is composed at once.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
class StudiosTabJobsTest {
    /**
     * An empty rule: AppStart launches the activity, and the rule only drives its Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    /**
     * Kept from signIn so the report check can match stored reports by account id.
     */
    private lateinit var account: Screen.Account
    /**
     * The messages test signs the same email in again from a second session.
     */
    private lateinit var email: String

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        // Runs before launch, so the app's first studio request cannot reuse a pooled connection.
        dropStudioConnections()
        app = AppStart.launch()
        model = AppStart.model(app)
        email = AppStart.newEmail()
        account = AppStart.signIn(compose, model, email)
        compose.onNodeWithTag("personal-tab-Studios").performClick()
        // The known studio's name showing means the directory has loaded.
        waitText("Блеск Центр")
    }

    @After fun close() = AppStart.close(app)

    /**
     * A new process has no open connections, but the studio API's shared client (which does not retry)
     * may still pool one from an earlier test class that the stand-in has closed as idle since.
     */
    private fun dropStudioConnections() =
        (Class.forName("ru.rennono.inucar.feature.studiowork.settings.StudioHttp").getDeclaredField("Client")
            .apply { isAccessible = true }.get(null) as OkHttpClient).connectionPool.evictAll()

    /**
     * Searches the unmerged tree, so texts inside merged cards are found too.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * An IllegalStateException from the wait is rethrown as an AssertionError that carries every
     * text on the window.
     */
    private fun waitText(text: String) = try { AppStart.waitFor(compose) { shown(text) } } catch (e: IllegalStateException) { throw AssertionError(AppStart.texts(app.get().window.decorView).toString(), e) }
    /**
     * onScreen is given the node before it is clicked.
     */
    private fun tap(text: String) = AppStart.onScreen(compose, compose.onNodeWithText(text)).performClick()
    private fun s(id: Int, vararg args: Any) = AppStart.string(id, *args)

    /**
     * While one of the page's dialogs is open Compose's test clock never reports idle here, so the
     * clock is advanced by hand (autoAdvance off) and the main looper run until [done].
     */
    private fun pump(done: () -> Boolean) {
        // 15 seconds, in nanoseconds.
        val deadline = System.nanoTime() + 15_000_000_000L
        do {
            // Fails with the screen's texts once the deadline has passed.
            check(System.nanoTime() < deadline) { AppStart.texts(app.get().window.decorView).toString() }
            // Each round moves the clock 500 ms in 100 ms steps and idles the main looper after
            // each step. The loop body runs at least once before done is checked.
            repeat(5) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle() }
            Thread.sleep(20)
        } while (!done())
    }

    @Test
    fun searchByCityKeepsItsStudios() {
        // The city is typed into the filter field and submitted with the keyboard action.
        compose.onNodeWithContentDescription(s(R.string.studios_city_filter)).performTextInput("Санкт-Петербург")
        compose.onNodeWithContentDescription(s(R.string.studios_city_filter)).performImeAction()
        // The Saint Petersburg studio appears, and the studio shown at setup is gone.
        AppStart.waitFor(compose) { shown("Нева Плёнка") && !shown("Блеск Центр") }
    }

    @Test
    fun studioPageDialsReportsAndBlocks() {
        tap("Блеск Центр")
        waitText("Химчистка салона")
        tap(s(R.string.studios_call))
        // Robolectric records the started dial intent instead of running it.
        assertEquals(Intent.ACTION_DIAL, shadowOf(app.get()).nextStartedActivity.action)
        compose.onNodeWithContentDescription(s(R.string.studios_more)).performClick()
        val report = compose.onNodeWithText(s(R.string.studios_report)).assertExists()
        // Auto-advance goes off before the dialog opens, because a wait for idle would not return
        // while the dialog is shown.
        compose.mainClock.autoAdvance = false
        report.performClick()
        // The report dialog has a text field: its nodes are read without waiting for idle.
        AppStart.tapInDialog(compose, s(R.string.studios_send))
        // Waits until the dialog shows the sent message.
        pump { s(R.string.studios_report_sent) in AppStart.dialogTexts() }
        assertTrue(StudiosRoutes.reports.any { it.first == account.handle.accountId })
        AppStart.tapInDialog(compose, s(R.string.studios_done))
        pump { AppStart.dialogTexts().isEmpty() }
        // Turned back on before the next ordinary tap, which waits for idle.
        compose.mainClock.autoAdvance = true
        compose.onNodeWithContentDescription(s(R.string.studios_more)).performClick()
        val block = compose.onNodeWithText(s(R.string.studios_block)).assertExists()
        compose.mainClock.autoAdvance = false
        block.performClick()
        AppStart.tapInDialog(compose, s(R.string.studios_block_confirm))
        pump { AppStart.dialogTexts().isEmpty() }
        compose.mainClock.autoAdvance = true
        // After blocking, the studio leaves the list and an unblock button with a count of 1
        // appears.
        AppStart.waitFor(compose) { shown(s(R.string.studios_unblock, 1)) && !shown("Блеск Центр") }
        tap(s(R.string.studios_unblock, 1))
        // Unblocking makes the button go away.
        AppStart.waitFor(compose) { !shown(s(R.string.studios_unblock, 1)) }
    }

    @Test
    fun theShowcaseStudiosPageShowsItsGalleryHighlightsAndWhatsAppBesideTheWebsite() {
        tap("MGK Detailing")
        waitText(s(R.string.studios_showcase_fact_1))
        compose.onNodeWithContentDescription(s(R.string.studios_showcase_photos)).assertExists()
        compose.onNodeWithText(s(R.string.studios_website)).assertExists()
        tap(s(R.string.studios_whatsapp))
        // The messenger button's started intent carries exactly this link.
        assertEquals("https://wa.me/70000000000", shadowOf(app.get()).nextStartedActivity.dataString)
    }

    @Test
    fun tariffsLeadToTheTrialLeadAndItsStatus() {
        tap(s(R.string.studios_join_add))
        tap(s(R.string.studios_compare))
        waitText(s(R.string.studios_compare_audience))
        // Goes back from the comparison, then opens the join menu again.
        app.get().onBackPressedDispatcher.onBackPressed()
        tap(s(R.string.studios_join_add))
        tap(s(R.string.studios_trial_request))
        // The lead count before sending, so exactly one new lead is expected.
        val leads = StudiosRoutes.leads.size
        listOf(R.string.studios_name_filter to "Студия Тест", R.string.studios_trial_city to "Казань",
            R.string.studios_trial_name to "Иван", R.string.studios_trial_contact to "+7 912 345-67-89")
            .forEach { (label, value) -> compose.onNodeWithContentDescription(s(label)).performScrollTo().performTextInput(value) }
        compose.onNodeWithText(s(R.string.studios_trial_consent)).performClick()
        compose.onNodeWithText(s(R.string.studios_trial_send)).performClick()
        AppStart.waitFor(compose) { StudiosRoutes.leads.size == leads + 1 && shown(s(R.string.studios_status_inside)) }
        compose.onNodeWithText(s(R.string.studios_status_inside)).performClick()
        waitText(s(R.string.studios_inside_subtitle))
    }

    @Test
    fun messagesOpenTheGuestsChatInbox() {
        // The same account asks a studio for a quote from another session (as the try-on composer does).
        val api = "https://api-server.example/api/ios/v1"
        standInPost("$api/auth/email/start", """{"email":"$email"}""")
        // The code for this second login is read through AppStart.emailCode.
        val session = standInPost("$api/auth/email/verify", """{"email":"$email","code":"${AppStart.emailCode(email)}"}""")
        // The quote request goes to one studio and carries the second session's token.
        standInPost(
            "https://studio-api.example/api/ios/v1/chat/client/requests",
            """{"operationId":"op-1","studioIds":["a1b2c3d4e5f6"],"vehicle":"Лада Веста","comment":"Сколько стоит химчистка?"}""",
            session.getValue("accessToken").jsonPrimitive.content,
        )
        tap(s(R.string.studios_messages))
        // Exactly one chat dialog row is expected.
        AppStart.waitFor(compose) { compose.onAllNodesWithTag("studio-chat-dialog").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithTag("studio-chat-dialog").performClick()
        // The opened chat shows its close control and the comment that was sent.
        AppStart.waitFor(compose) { shown(s(R.string.w2_chat_close)) && shown("Сколько стоит химчистка?") }
    }
}
