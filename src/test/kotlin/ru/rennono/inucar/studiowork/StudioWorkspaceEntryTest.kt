package ru.rennono.inucar.studiowork

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.robolectric.Shadows.shadowOf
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
    private fun pump(done: () -> Boolean) {
        val deadline = System.nanoTime() + 15_000_000_000L
        do {
            check(System.nanoTime() < deadline) { AppStart.texts(app.get().window.decorView).toString() }
            repeat(5) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle() }
            Thread.sleep(20)
        } while (!done())
    }
    private fun clickNow(text: String) {
        fun roots(v: View): List<RootForTest> = (if (v is RootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())
        fun find(n: SemanticsNode): SemanticsNode? =
            n.takeIf { node -> node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.children.any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true } }
                ?: n.children.firstNotNullOfOrNull(::find)
        val node = roots(ShadowDialog.getLatestDialog().window!!.decorView).firstNotNullOf { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }
    private fun shown(id: Int) = AppStart.string(id) in AppStart.texts(app.get().window.decorView)
    private fun homeShown() = AppStart.string(R.string.sw_home_card_actions, AppStart.string(R.string.sw_home_month)) in
        AppStart.texts(app.get().window.decorView)
    private fun section(id: Int) =
        compose.onAllNodes(hasContentDescription(AppStart.string(id)) and hasClickAction()).onFirst().performClick()

    @Test
    fun sectionsOpenFromTheShelfAndMenuAndBackReturnsHome() {
        waitFor { workspaceShown() && homeShown() }
        section(R.string.sw_nav_orders)
        waitFor { shown(R.string.sw_new_order) && shown(R.string.sw_orders_empty) }
        section(R.string.sw_nav_booking)
        waitFor { shown(R.string.sw_book_week) && shown(R.string.sw_book_month) }
        section(R.string.sw_nav_finance)
        waitFor { shown(R.string.sw_finance_new_expense) }
        compose.onNodeWithContentDescription(AppStart.string(R.string.sw_nav_menu)).performClick()
        compose.onNode(hasText(AppStart.string(R.string.sw_nav_references)) and hasClickAction()).performClick()
        waitFor { shown(R.string.sw_service_add) }
        app.get().onBackPressedDispatcher.onBackPressed()
        waitFor { workspaceShown() && homeShown() }
    }

    @Test
    fun clientIsAddedAndGetsAnOrderFromHerPage() {
        waitFor { workspaceShown() && homeShown() }
        compose.onNodeWithContentDescription(AppStart.string(R.string.sw_nav_menu)).performClick()
        compose.onNode(hasText(AppStart.string(R.string.sw_nav_clients)) and hasClickAction()).performClick()
        waitFor { shown(R.string.sw_clients_overview_empty) }
        // While the form dialog is open Compose's test clock never reports idle here: the clock is
        // advanced by hand and the main looper run.
        val add = compose.onNodeWithText(AppStart.string(R.string.sw_add_client)).assertExists()
        compose.mainClock.autoAdvance = false
        add.performClick()
        pump { compose.onAllNodes(hasSetTextAction() and hasText(AppStart.string(R.string.sw_name))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText(AppStart.string(R.string.sw_name))).performTextInput("Анна Смирнова")
        // The focused field's cursor keeps Compose busy too, so the save button's action is run directly.
        pump { true }
        clickNow(AppStart.string(R.string.sw_save))
        pump { !ShadowDialog.getLatestDialog().isShowing }
        compose.mainClock.autoAdvance = true
        waitFor { "Анна Смирнова" in AppStart.texts(app.get().window.decorView) && AppStart.string(R.string.sw_clients_switch, 1) in AppStart.texts(app.get().window.decorView) }
        // Issue 32: the shelf's quick action adds another client and opens her page (no cars yet); a new
        // order from it opens the order page.
        compose.onNode(hasContentDescription(AppStart.string(R.string.sw_quick_actions), substring = true) and hasClickAction()).performClick()
        val addClient = hasText(AppStart.string(R.string.sw_add_client)) and hasClickAction()
        waitFor { runCatching { compose.onNode(addClient).assertIsDisplayed() }.isSuccess }
        compose.mainClock.autoAdvance = false
        compose.onNode(addClient).performClick()
        AppStart.dialogNode(compose) { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Ольга Иванова"))
        AppStart.pump(compose)
        AppStart.tapInDialog(compose, AppStart.string(R.string.sw_save))
        pump { !ShadowDialog.getLatestDialog().isShowing }
        compose.mainClock.autoAdvance = true
        waitFor { "Автомобили клиента не заведены." in AppStart.texts(app.get().window.decorView) }
        compose.onNodeWithText("Новый заказ").performClick()
        compose.onNodeWithText(AppStart.string(R.string.w3_orders_create_with_work)).performClick()
        waitFor { shown(R.string.sw_naryad) && shown(R.string.sw_full_naryad) }
    }

    /** Issue 26: the Finance section makes its accounts as it opens; an expense and an income show in the month's totals. */
    @Test
    fun expenseAndIncomeShowInTheMonthsTotals() {
        waitFor { workspaceShown() && homeShown() }
        section(R.string.sw_nav_finance)
        val newExpense = hasText(AppStart.string(R.string.sw_finance_new_expense)) and hasClickAction()
        waitFor { compose.onAllNodes(newExpense and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The form is a dialog: the clock is advanced by hand while it is open.
        compose.mainClock.autoAdvance = false
        for ((button, amount, save) in listOf(
            Triple(R.string.sw_finance_new_expense, "2500", R.string.sw_finance_save_expense),
            Triple(R.string.sw_finance_new_income, "7000", R.string.sw_finance_save_income),
        )) {
            compose.onNode(hasText(AppStart.string(button)) and hasClickAction()).performClick()
            AppStart.dialogNode(compose) { SemanticsActions.SetText in it.config }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(amount))
            AppStart.pump(compose)
            AppStart.tapInDialog(compose, AppStart.string(save))
            pump { !ShadowDialog.getLatestDialog().isShowing }
        }
        compose.mainClock.autoAdvance = true
        val activity = app.get()
        waitFor { listOf(2500L, 7000L, 4500L).all { activity.rubles(it) in AppStart.texts(activity.window.decorView) } }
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
