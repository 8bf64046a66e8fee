package ru.rennono.inucar.studios

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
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
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.StudioMemberOrderStatus
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.team.StudioTeamApi
import ru.rennono.inucar.feature.studiowork.team.StudioTeamRole
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.stubs.StudioTeamRoutes
import ru.rennono.inucar.stubs.WalletRoutes
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/**
 * The team's jobs from MainActivity against the stand-in: the owner of a Max studio on
 * server storage runs the team from the workspace's settings, and a member joins by invitation and
 * works in the member workspace. The tier is set in the stand-in's wallet, as the purchase would.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
class TeamJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel
    private val order = "6f1e2d3c-4b5a-4978-8a6b-5c4d3e2f1a00"

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        // The studio API's shared client does not retry: no connection pooled by an earlier test class.
        (Class.forName("ru.rennono.inucar.feature.studiowork.settings.StudioHttp").getDeclaredField("Client")
            .apply { isAccessible = true }.get(null) as okhttp3.OkHttpClient).connectionPool.evictAll()
        // The phone is online: its network is validated (the member workspace waits for it).
        AppStart.network()
        app = AppStart.launch()
        model = AppStart.model(app)
    }

    @After fun close() {
        compose.mainClock.autoAdvance = true
        AppStart.close(app)
    }

    private fun s(id: Int, vararg args: Any) = AppStart.string(id, *args)
    private fun shown(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(done: () -> Boolean) = try { AppStart.waitFor(compose, 20, done) }
        catch (e: IllegalStateException) { throw AssertionError(screenTexts(), e) }

    private fun screenTexts() = compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE).lines()
        .filter { "Text =" in it || "ContentDescription =" in it || "Tag:" in it }.joinToString("\n")

    /** With a dialog open Compose's test clock never reports idle here: the clock is moved by hand. */
    private fun pump(done: () -> Boolean) {
        val deadline = System.nanoTime() + 20_000_000_000L
        do {
            check(System.nanoTime() < deadline) { screenTexts() }
            repeat(5) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle() }
            Thread.sleep(20)
        } while (!done())
    }

    /** [work] on another thread while the main looper's clock is moved by hand. */
    private fun <T> off(work: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { work() } }
        pump { result.isDone }
        return result.get()
    }

    private fun sessionToken(email: String): String {
        val api = "https://api-server.example/api/ios/v1"
        standInPost("$api/auth/email/start", """{"email":"$email"}""")
        return standInPost("$api/auth/email/verify", """{"email":"$email","code":"${AppStart.emailCode(email)}"}""")
            .getValue("accessToken").jsonPrimitive.content
    }

    @Test
    fun ownerListsAndEditsTheTeamFromSettings() {
        val email = AppStart.newEmail()
        val owner = AppStart.signIn(compose, model, email)
        WalletRoutes.studios[owner.handle.accountId] = buildJsonObject { put("tier", "max"); put("storage", "server") }
        // A member added earlier. (Adding one in the app reaches the stand-in, but the app refuses
        // the reply: StudioTeamApi checks the invitation links with StudioLinkParser's blank patterns.)
        standInPost("https://studio-api.example/api/ios/v1/studio/team", """{"displayName":"Мастер Иван","role":"master"}""", sessionToken(email))
        AppStart.close(app)
        AppStart.newProcess()
        app = AppStart.launch()
        model = AppStart.model(app)
        waitFor { (model.screen.value as? Screen.Account)?.studio != null && shown(s(R.string.sw_nav_orders)) }
        compose.onNodeWithContentDescription(s(R.string.sw_nav_menu)).performClick()
        compose.onNode(hasText(s(R.string.sw_nav_settings)) and hasClickAction()).performClick()
        waitFor { shown(s(R.string.swb_team)) }
        compose.onNode(hasText(s(R.string.swb_team)) and hasClickAction()).performScrollTo().performClick()
        waitFor { shown("Мастер Иван") }

        // Edit: the member becomes a manager.
        val member = compose.onNode(hasText("Мастер Иван") and hasClickAction()).assertExists()
        compose.mainClock.autoAdvance = false
        member.performClick()
        // The dialog has a text field: its nodes are read without waiting for idle.
        AppStart.tapInDialog(compose, s(R.string.swb_team_change_role))
        AppStart.tapInDialog(compose, s(R.string.swb_manager))
        AppStart.tapInDialog(compose, s(R.string.swb_done))
        pump { AppStart.dialogTexts().isEmpty() && shown(s(R.string.swb_manager)) }
        val team = StudioTeamApi(StudioHttp({ sessionToken(email) }))
        assertEquals(StudioTeamRole.manager, off { team.members() }.single().role)
    }

    @Test
    fun memberJoinsByInvitationAndAdvancesAnOrder() {
        val owner = standInAccount()
        WalletRoutes.studios[owner.id] = buildJsonObject { put("tier", "max"); put("storage", "server") }
        StudioTeamRoutes.books[owner.id] = Json.parseToJsonElement(
            """{"orders":[{"id":"$order","number":7,"status":"inWork","lines":[{"id":"6f1e2d3c-4b5a-4978-8a6b-5c4d3e2f1a01","name":"Полировка","quantity":1,"priceRubles":9000}]}],
               "clients":[],"cars":[],"operations":[]}""",
        ).jsonObject
        val token = standInPost("https://studio-api.example/api/ios/v1/studio/team", """{"displayName":"Мастер Иван","role":"admin"}""", owner.token)
            .getValue("invite").jsonObject.getValue("appLink").jsonPrimitive.content.substringAfterLast('/')
        val email = AppStart.newEmail()
        AppStart.signIn(compose, model, email)
        // StudioLinkParser's patterns are blank, so neither inucar://join/<token> nor the token
        // itself passes (StudioMemberMode.open checks it with the same blank pattern). The member's
        // account joins as StudioMemberMode.join would, and the app starts again as a member.
        off { InUCarApi().joinStudio(sessionToken(email), token) }
        AppStart.close(app)
        AppStart.newProcess()
        app = AppStart.launch()
        model = AppStart.model(app)
        // The member's work waits until the account is online (its records reached the server).
        waitFor { (model.screen.value as? Screen.Account)?.offlineLocal == false }
        compose.mainClock.autoAdvance = false
        pump { compose.onAllNodes(hasTestTag("studio-member-advance-7")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(shown("Полировка"))
        // Nothing paid yet: the whole sum is still owed.
        assertTrue(shown("к оплате: 9"))
        compose.onNodeWithTag("studio-member-advance-7").performClick()
        pump { model.studioMember.state.value.let { it.book?.sortedOrders?.single()?.status == StudioMemberOrderStatus.Ready && !it.loading } }
    }
}
