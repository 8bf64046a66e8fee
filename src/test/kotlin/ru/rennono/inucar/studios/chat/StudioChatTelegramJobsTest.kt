package ru.rennono.inucar.studios.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.stubs.StudioChatRoutes
import ru.rennono.inucar.stubs.WalletRoutes
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/**
 * The studio chat's Telegram form from the studio's inbox in its workspace: the
 * nick reaches the stand-in, and a studio that owns no directory studio is refused.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
class StudioChatTelegramJobsTest {
    /**
     * An empty rule: MainActivity is launched in start and relaunched inside connect.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Reassigned together with app after each relaunch.
     */
    private lateinit var model: InUCarViewModel
    private val studio = "a1b2c3d4e5f6"

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        (StudioHttp::class.java.getDeclaredField("Client").apply { isAccessible = true }.get(null) as okhttp3.OkHttpClient).connectionPool.evictAll()
        // Launched after the idle pooled connections of the shared StudioHttp client were evicted,
        // so its first request opens a new connection.
        app = AppStart.launch()
        model = AppStart.model(app)
    }

    @After fun close() = AppStart.close(app)

    private fun s(id: Int) = AppStart.string(id)
    /**
     * Matches text or content description in the unmerged tree, so labels inside merged nodes and
     * icon-only buttons are found.
     */
    private fun shown(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    /**
     * Pumps the UI one step before each check and gives up after the given seconds, 20 by default.
     */
    private fun waitFor(seconds: Int = 20, done: () -> Boolean) =
        AppStart.waitFor(compose, seconds) { AppStart.pump(compose, 1); done() }

    /** A Max studio with server storage signs in, opens its inbox and the Telegram form, and sends [nick]. */
    private fun connect(nick: String, ownsDirectoryStudio: Boolean): String {
        val owner = AppStart.signIn(compose, model).handle.accountId
        WalletRoutes.studios[owner] = buildJsonObject { put("tier", "max"); put("storage", "server") }
        // Without this mapping the account owns no directory studio, which is the case the refusal
        // test needs.
        if (ownsDirectoryStudio) StudioChatRoutes.owners[studio] = owner
        AppStart.close(app)
        // Restarted in a new process after the wallet entry is set; the wait below requires the
        // account screen to carry a studio.
        AppStart.newProcess()
        app = AppStart.launch()
        model = AppStart.model(app)
        waitFor { (model.screen.value as? Screen.Account)?.studio != null && shown(s(R.string.sw_nav_orders)) }
        compose.onNodeWithContentDescription(s(R.string.sw_nav_menu)).performClick()
        compose.onNode(hasText(s(R.string.sw_nav_funnel)) and hasClickAction()).performClick()
        waitFor { shown(s(R.string.sw_funnel_messages)) }
        compose.onNodeWithText(s(R.string.sw_funnel_messages)).performClick()
        waitFor { shown(s(R.string.w2_chat_telegram)) }
        compose.onNode(hasText(s(R.string.w2_chat_telegram)) and hasClickAction()).performClick()

        AppStart.typeInDialog(compose, nick)
        val connect = s(R.string.w2_chat_telegram_connect)
        // The dialog is read by hand: the connect button is the node whose text equals the label
        // exactly and that has a click action.
        val button = AppStart.dialogNode(compose) { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == connect } == true && SemanticsActions.OnClick in n.config }
        // A missing Disabled property means the form accepts the nick; if it is present, the
        // failure message names the nick.
        assertNull("the form refuses $nick", button.config.getOrNull(SemanticsProperties.Disabled))
        // The click action is invoked directly from the semantics node.
        button.config[SemanticsActions.OnClick].action!!.invoke()
        return owner
    }

    @Test
    fun studioConnectsTelegramFromItsInbox() {
        val owner = connect("@Blesk_Center", ownsDirectoryStudio = true)
        AppStart.pumpUntil(compose, 20) { s(R.string.w2_chat_telegram_success) in AppStart.dialogTexts() }
        // Typed as "@Blesk_Center" and expected to be stored without the @ and in lower case; the
        // entry is read while holding the StudioChatRoutes monitor.
        assertEquals("blesk_center", synchronized(StudioChatRoutes) { StudioChatRoutes.telegram[owner] })
    }

    @Test
    fun refusedTelegramShowsTheFailure() {
        val owner = connect("blesk_center", ownsDirectoryStudio = false)
        AppStart.pumpUntil(compose, 20) { s(R.string.w2_chat_telegram_failure) in AppStart.dialogTexts() }
        // On refusal nothing is stored for the account.
        assertNull(synchronized(StudioChatRoutes) { StudioChatRoutes.telegram[owner] })
    }
}
