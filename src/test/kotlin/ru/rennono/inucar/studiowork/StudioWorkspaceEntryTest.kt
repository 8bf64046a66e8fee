/*
 * Checks how a Standard-tier studio account enters, moves around and leaves the workspace. start
 * signs in, writes the studio entry into WalletRoutes and relaunches in a new process, so the app
 * starts already knowing the account is a studio, and keeps the view model for screen checks. No
 * book is seeded, so every section opens empty. Tests tell the workspace from regular mode by the
 * Studios tab tag and the orders label. Dialog forms run with the Compose clock's auto-advance
 * off, are pumped until Robolectric's latest dialog closes, and then auto-advance is turned back
 * on.
 */
package ru.rennono.inucar.studiowork

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.robolectric.shadows.ShadowDialog
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.rennono.inucar.MainActivity
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.rubles
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.stubs.WalletRoutes
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen

/**
 * A studio account from MainActivity: the stand-in's wallet carries its studio (set here, as the
 * studio's purchase would), the app opens in the workspace instead of the tabs, Back leaves it
 * for regular mode, and the Studios tab's button enters it again. A tall phone, so a section's
 * list is composed whole.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
class StudioWorkspaceEntryTest {
    /**
     * Launches nothing itself; the tree belongs to the activity that start launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Taken after the relaunch, so it is the model of the process that saw the studio entry.
     */
    private lateinit var model: InUCarViewModel

    @Before fun start() {
        AppStart.bringUp()
        AppStart.freshInstall()
        app = AppStart.launch()
        val account = AppStart.signIn(compose, AppStart.model(app))
        // Written after sign-in, once the account id is known, which is why the app is closed and
        // relaunched next.
        WalletRoutes.studios[account.handle.accountId] = buildJsonObject { put("tier", "standard"); put("storage", "device") }
        AppStart.close(app)
        AppStart.newProcess()
        app = AppStart.launch()
        model = AppStart.model(app)
    }

    @After fun close() = AppStart.close(app)

    /**
     * The Studios tab tag exists only in the regular tabs.
     */
    private fun tabsShown() = compose.onAllNodesWithTag("personal-tab-Studios").fetchSemanticsNodes().isNotEmpty()
    /**
     * Both conditions are needed: the orders label alone does not rule out regular mode.
     */
    private fun workspaceShown() =
        !tabsShown() && AppStart.string(R.string.sw_nav_orders) in AppStart.texts(app.get().window.decorView)

    /**
     * Uses AppStart's default timeout; a timeout becomes an AssertionError carrying the screen's
     * texts.
     */
    private fun waitFor(done: () -> Boolean) = try { AppStart.waitFor(compose, done = done) }
        catch (e: IllegalStateException) { throw AssertionError(AppStart.texts(app.get().window.decorView).toString(), e) }
    private fun shown(id: Int) = AppStart.string(id) in AppStart.texts(app.get().window.decorView)
    /**
     * The home card's actions label, formatted with the month label, marks the home page.
     */
    private fun homeShown() = AppStart.string(R.string.sw_home_card_actions, AppStart.string(R.string.sw_home_month)) in
        AppStart.texts(app.get().window.decorView)
    /** Taps [node] once it is on screen. */
    private fun tap(node: SemanticsNodeInteraction) = AppStart.onScreen(compose, node).performClick()
    /**
     * Takes the first node when several carry the section's description.
     */
    private fun section(id: Int) = tap(compose.onAllNodes(hasContentDescription(AppStart.string(id)) and hasClickAction()).onFirst())
    /**
     * Unlike the waiting click helpers, this taps at once, relying on onScreen to find the node.
     */
    private fun menu(id: Int) {
        tap(compose.onNodeWithContentDescription(AppStart.string(R.string.sw_nav_menu)))
        tap(compose.onNode(hasText(AppStart.string(id)) and hasClickAction()))
    }

    @Test
    fun sectionsOpenFromTheShelfAndMenuAndBackReturnsHome() {
        waitFor { workspaceShown() && homeShown() }
        section(R.string.sw_nav_orders)
        // With no book seeded, the orders list shows its empty text.
        waitFor { shown(R.string.sw_new_order) && shown(R.string.sw_orders_empty) }
        section(R.string.sw_nav_booking)
        waitFor { shown(R.string.sw_book_week) && shown(R.string.sw_book_month) }
        section(R.string.sw_nav_finance)
        waitFor { shown(R.string.sw_finance_new_expense) }
        menu(R.string.sw_nav_references)
        waitFor { shown(R.string.sw_service_add) }
        // The test expects a single Back press, after several sections, to return to home.
        app.get().onBackPressedDispatcher.onBackPressed()
        waitFor { workspaceShown() && homeShown() }
    }

    @Test
    fun clientIsAddedAndGetsAnOrderFromHerPage() {
        waitFor { workspaceShown() && homeShown() }
        menu(R.string.sw_nav_clients)
        // Clients start empty because nothing was seeded.
        waitFor { shown(R.string.sw_clients_overview_empty) }
        // While the form dialog is open Compose's test clock never reports idle here: the clock is
        // advanced by hand and the dialog read through its semantics.
        val add = AppStart.onScreen(compose, compose.onNodeWithText(AppStart.string(R.string.sw_add_client)))
        // Turned off before the click: while the dialog is open the clock never reports idle.
        compose.mainClock.autoAdvance = false
        add.performClick()
        AppStart.typeInDialog(compose, "Анна Смирнова", AppStart.string(R.string.sw_name))
        AppStart.tapInDialog(compose, AppStart.string(R.string.sw_save))
        // Pumps frames by hand until Robolectric's latest dialog is no longer showing.
        AppStart.pumpUntil(compose) { !ShadowDialog.getLatestDialog().isShowing }
        compose.mainClock.autoAdvance = true
        // The switch label formatted with 1 confirms one client is counted.
        waitFor { "Анна Смирнова" in AppStart.texts(app.get().window.decorView) && AppStart.string(R.string.sw_clients_switch, 1) in AppStart.texts(app.get().window.decorView) }
        // The shelf's quick action adds another client and opens her page (no cars yet); a new
        // order from it opens the order page.
        tap(compose.onNode(hasContentDescription(AppStart.string(R.string.sw_quick_actions), substring = true) and hasClickAction()))
        val addClient = AppStart.onScreen(compose, compose.onNode(hasText(AppStart.string(R.string.sw_add_client)) and hasClickAction()))
        compose.mainClock.autoAdvance = false
        addClient.performClick()
        AppStart.typeInDialog(compose, "Ольга Иванова")
        AppStart.tapInDialog(compose, AppStart.string(R.string.sw_save))
        AppStart.pumpUntil(compose) { !ShadowDialog.getLatestDialog().isShowing }
        compose.mainClock.autoAdvance = true
        // With no cars, her page shows this text, which confirms the new client's page opened.
        waitFor { "Автомобили клиента не заведены." in AppStart.texts(app.get().window.decorView) }
        tap(compose.onNodeWithText("Новый заказ"))
        tap(compose.onNodeWithText(AppStart.string(R.string.w3_orders_create_with_work)))
        // The order page is recognised by both of its naryad buttons.
        waitFor { shown(R.string.sw_naryad) && shown(R.string.sw_full_naryad) }
    }

    /** The Finance section makes its accounts as it opens; an expense and an income show in the month's totals. */
    @Test
    fun expenseAndIncomeShowInTheMonthsTotals() {
        waitFor { workspaceShown() && homeShown() }
        section(R.string.sw_nav_finance)
        val newExpense = hasText(AppStart.string(R.string.sw_finance_new_expense)) and hasClickAction()
        // Waits until the button is enabled, since Finance makes its accounts as it opens.
        waitFor { compose.onAllNodes(newExpense and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The form is a dialog: the clock is advanced by hand while it is open.
        compose.mainClock.autoAdvance = false
        for ((button, amount, save) in listOf(
            Triple(R.string.sw_finance_new_expense, "2500", R.string.sw_finance_save_expense),
            Triple(R.string.sw_finance_new_income, "7000", R.string.sw_finance_save_income),
        )) {
            tap(compose.onNode(hasText(AppStart.string(button)) and hasClickAction()))
            AppStart.typeInDialog(compose, amount)
            AppStart.tapInDialog(compose, AppStart.string(save))
            AppStart.pumpUntil(compose) { !ShadowDialog.getLatestDialog().isShowing }
        }
        compose.mainClock.autoAdvance = true
        val activity = app.get()
        // Every amount must show as formatted by rubles: 2500 spent, 7000 received and 4500 left
        // (7000 − 2500).
        waitFor { listOf(2500L, 7000L, 4500L).all { activity.rubles(it) in AppStart.texts(activity.window.decorView) } }
    }

    @Test
    fun studioAccountLeavesTheWorkspaceAndComesBack() {
        // Waits until the model holds an Account screen with a studio and the workspace is drawn.
        waitFor { (model.screen.value as? Screen.Account)?.studio != null && workspaceShown() }
        app.get().onBackPressedDispatcher.onBackPressed()
        // Back from the workspace lands in regular mode, where the Studios tab is present.
        waitFor { tabsShown() }
        tap(compose.onNodeWithTag("personal-tab-Studios"))
        // The Studios tab's button takes the account back into the workspace.
        tap(compose.onNodeWithText(AppStart.string(R.string.studio_enter_workspace)))
        waitFor { workspaceShown() }
    }
}
