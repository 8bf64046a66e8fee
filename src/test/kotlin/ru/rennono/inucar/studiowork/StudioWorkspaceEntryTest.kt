package ru.rennono.inucar.studiowork

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.stubs.WalletRoutes
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/**
 * A studio account from MainActivity: the stand-in's wallet carries its studio (set here, as the
 * studio's purchase would), the app opens in the workspace instead of the tabs, Back leaves it
 * for regular mode, and the Studios tab's button enters it again.
 */
@RunWith(AndroidJUnit4::class)
class StudioWorkspaceEntryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var model: InUCarViewModel

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
        val account = AppStart.signIn(compose, AppStart.model(app))
        WalletRoutes.studios[account.handle.accountId] = buildJsonObject { put("tier", "standard"); put("storage", "device") }
        AppStart.close(app)
        AppStart.newProcess()
        app = AppStart.launch()
        model = AppStart.model(app)
    }

    @After fun close() = AppStart.close(app)

    private fun tabsShown() = compose.onAllNodesWithTag("personal-tab-Studios").fetchSemanticsNodes().isNotEmpty()
    private fun workspaceShown() =
        !tabsShown() && AppStart.string(R.string.sw_nav_orders) in AppStart.texts(app.get().window.decorView)

    private fun waitFor(done: () -> Boolean) = try { AppStart.waitFor(compose, done = done) }
        catch (e: IllegalStateException) { throw AssertionError(AppStart.texts(app.get().window.decorView).toString(), e) }
    private fun shown(id: Int) = AppStart.string(id) in AppStart.texts(app.get().window.decorView)
    private fun homeShown() = AppStart.string(R.string.sw_home_card_actions, AppStart.string(R.string.sw_home_month)) in
        AppStart.texts(app.get().window.decorView)
    private fun section(id: Int) =
        compose.onAllNodes(hasContentDescription(AppStart.string(id)) and hasClickAction()).onFirst().performClick()

    @Test
    fun sectionsOpenFromTheShelfAndBackReturnsHome() {
        waitFor { workspaceShown() && homeShown() }
        section(R.string.sw_nav_orders)
        waitFor { shown(R.string.sw_new_order) && shown(R.string.sw_orders_empty) }
        section(R.string.sw_nav_finance)
        waitFor { shown(R.string.sw_finance_new_expense) }
        app.get().onBackPressedDispatcher.onBackPressed()
        waitFor { workspaceShown() && homeShown() }
    }

    @Test
    fun studioAccountLeavesTheWorkspaceAndComesBack() {
        waitFor { (model.screen.value as? Screen.Account)?.studio != null && workspaceShown() }
        app.get().onBackPressedDispatcher.onBackPressed()
        waitFor { tabsShown() }
        compose.onNodeWithTag("personal-tab-Studios").performClick()
        compose.onNodeWithText(AppStart.string(R.string.studio_enter_workspace)).performClick()
        waitFor { workspaceShown() }
    }
}
