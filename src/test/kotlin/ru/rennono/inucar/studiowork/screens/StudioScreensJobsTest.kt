/*
 * Drives the studio's Compose screens inside a Robolectric ComponentActivity over a real
 * StudioWorkspaceState. The state is backed by LocalRecords in a temporary folder, with sync
 * always answering true and an empty access token. Setup loads the book and saves one client. Each
 * action that changes the book is followed by settle(), which pumps the main looper until the
 * state is idle and fails if the state left a notice. Each test then shows one screen with show(),
 * finds its controls by the localized strings text() resolves, and checks the resulting book or
 * layout in the state.
 */
package ru.rennono.inucar.studiowork.screens

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.studiowork.StudioArticleKind
import ru.rennono.inucar.feature.studiowork.StudioBookingScreen
import ru.rennono.inucar.feature.studiowork.StudioCertificateForm
import ru.rennono.inucar.feature.studiowork.StudioCertificateStatus
import ru.rennono.inucar.feature.studiowork.StudioFinanceScreen
import ru.rennono.inucar.feature.studiowork.StudioReferencesScreen
import ru.rennono.inucar.feature.studiowork.StudioClient
import ru.rennono.inucar.feature.studiowork.StudioHomeCard
import ru.rennono.inucar.feature.studiowork.StudioFuelLevel
import ru.rennono.inucar.feature.studiowork.StudioHomeLayout
import ru.rennono.inucar.feature.studiowork.StudioHomeScreen
import ru.rennono.inucar.feature.studiowork.StudioIntakeScreen
import ru.rennono.inucar.feature.studiowork.StudioOrder
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus
import ru.rennono.inucar.feature.studiowork.StudioOrdersScreen
import ru.rennono.inucar.feature.studiowork.StudioTier
import ru.rennono.inucar.feature.studiowork.StudioWorkspaceState
import ru.rennono.inucar.feature.studiowork.studioNow
import ru.rennono.inucar.start.AppStart

/** The owner's screens over a real workspace state and book store, one job each. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class StudioScreensJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()

    private lateinit var activity: ComponentActivity
    private lateinit var state: StudioWorkspaceState
    private lateinit var account: String
    /**
     * Every order created here belongs to this client through its id c1.
     */
    private val client = StudioClient("c1", studioNow(), "Анна Смирнова", "+7 900 000-00-00")

    @Before fun open() {
        // setup() takes the activity through its lifecycle, so setContent can attach Compose
        // content to it later.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        account = UUID.randomUUID().toString()
        // The SupervisorJob keeps one failed child coroutine from cancelling the state's other
        // work on the main dispatcher.
        state = StudioWorkspaceState(
            activity, account, LocalRecords(folder.root, account),
            CoroutineScope(SupervisorJob() + Dispatchers.Main), syncStudio = { true }, accessToken = { "" },
        )
        // load must finish before saveClient runs, so settle sits between them. The empty callback
        // means results are read from the state rather than passed back.
        state.load()
        settle()
        state.saveClient(client) {}
        settle()
    }

    // The state's work runs on the main looper and the book store's IO threads.
    private fun settle() {
        // A ten-second ceiling keeps a stuck state from hanging the test. If the time runs out the
        // loop simply ends, and only the notice check below can catch it.
        val end = System.currentTimeMillis() + 10_000
        while ((state.busy || state.book == null) && System.currentTimeMillis() < end) {
            // Idling the shadowed main looper runs posted main-thread work, and the short sleep
            // gives the IO threads time to post their results back.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Any notice the state left behind counts as a failed action.
        assertEquals(null, state.notice)
        // waitForIdle lets Compose recompose against the new book before the test inspects the
        // screen.
        compose.waitForIdle()
    }

    private fun show(content: @Composable () -> Unit) {
        activity.setContent { content() }
        compose.waitForIdle()
    }

    /**
     * Resolves a string resource with its format arguments, so matches use exactly the text the
     * screens render.
     */
    private fun text(id: Int, vararg args: Any): String =
        ApplicationProvider.getApplicationContext<Application>().getString(id, *args)

    private fun newOrder(): StudioOrder {
        // The order is saved with number 0, and the book's last order is returned carrying the
        // number the state assigned. The first order in a fresh book gets 1.
        state.saveOrder(StudioOrder(id = UUID.randomUUID().toString(), number = 0, createdAt = studioNow(), clientID = client.id, status = StudioOrderStatus.new, acceptedOn = studioNow()), true) {}
        settle()
        return state.book!!.orders.last()
    }

    @Test
    fun homeCardHidesFromItsMenu() {
        show { StudioHomeScreen(state.book!!, state, StudioTier.Max) {} }
        // The card's actions button is found by a content description built around the month
        // card's title.
        compose.onNodeWithContentDescription(text(R.string.sw_home_card_actions, text(R.string.sw_home_month))).performClick()
        compose.onNodeWithText(text(R.string.sw_home_remove_card)).performClick()
        compose.waitForIdle()
        assertTrue(StudioHomeCard.hero !in state.homeLayout.visible)
        // The choice is kept for the account, whatever the case of its id, and the hidden-cards menu brings it back.
        assertTrue(StudioHomeCard.hero !in StudioHomeLayout(activity, account.uppercase()).visible)
        // The hidden-cards entry shows the count of hidden cards, 1 after hiding the hero card.
        compose.onNodeWithText(text(R.string.sw_home_hidden_cards, 1)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.sw_home_month)).performClick()
        assertTrue(StudioHomeCard.hero in state.homeLayout.visible)
    }

    @Test
    fun newOrderGetsTheNextNumberAndMovesThroughTheGrid() {
        val order = newOrder()
        assertEquals(1L, order.number)
        show { StudioOrdersScreen(state.book!!, state, {}, {}, {}) }
        // The arrow prefix picks the grid button that moves the order on to the in-work stage.
        compose.onNodeWithText("\u2192 " + text(R.string.swb_order_in_work)).performClick()
        settle()
        assertEquals(StudioOrderStatus.inWork, state.book!!.order(order.id)!!.status)
        // A stage change that fails, here for an order gone from the book, marks it for a retry.
        val gone = UUID.randomUUID().toString()
        // The id is random, so no order in the book matches it and the stage change fails.
        state.changeOrderStage(gone, StudioOrderStatus.new, StudioOrderStatus.inWork)
        // This waits on busy alone, without settle's check that no notice was left.
        AppStart.waitFor(compose) { shadowOf(Looper.getMainLooper()).idle(); !state.busy }
        assertEquals(gone, state.failedStageOrderId)
    }

    @Test
    fun bookingShowsTheDayIntakeAndOpensItsOrder() {
        val order = newOrder()
        var opened: String? = null
        // The last lambda records which order id the booking screen asks to open.
        show { StudioBookingScreen(state.book!!, true, {}) { opened = it } }
        compose.onNodeWithText(client.name, substring = true).performScrollTo().performClick()
        assertEquals(order.id, opened)
    }

    @Test
    fun intakeIsRecordedWithoutSignatures() {
        val order = newOrder()
        show { StudioIntakeScreen(state, order) {} }
        // Mileage is typed as text and read back from the intake as a Long, so 52000 must come
        // back as 52000L.
        compose.onNodeWithText(text(R.string.sw_car_mileage)).performTextInput("52000")
        compose.onNodeWithText(text(R.string.sw_act_half)).performClick()
        // Signing waits for both pads, and the act's PDF for the company's name.
        compose.onNodeWithText(text(R.string.sw_save_signatures)).performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.sw_act_save_pdf)).performScrollTo().assertIsNotEnabled()
        // Both signature actions are disabled here, so this save records the intake on the order's
        // inspection with no signatures.
        compose.onNodeWithText(text(R.string.sw_act_save_without)).performScrollTo().performClick()
        settle()
        val intake = state.book!!.inspection(order.id)!!.intake
        assertEquals(52000L, intake.mileageKm)
        assertEquals(StudioFuelLevel.half, intake.fuel)
    }

    @Test
    fun expenseIsBookedOnTheFinancePage() {
        // prepareFinance must finish before the finance page is shown, so settle waits for it.
        state.prepareFinance()
        settle()
        show { StudioFinanceScreen(state.book!!, state, {}, {}, {}) }
        compose.onNodeWithText(text(R.string.sw_finance_new_expense)).performClick()
        // The form sits in a dialog window: it is filled and saved through its semantics.
        AppStart.typeInDialog(compose, "2500", text(R.string.sw_staff_amount))
        AppStart.tapInDialog(compose, text(R.string.sw_finance_save_expense))
        settle()
        // single() also fails if more or fewer than one operation was booked, so a doubled save
        // would not pass.
        assertEquals(2500L, state.book!!.operations.single().amountRubles)
    }

    @Test
    fun serviceIsAddedToTheCatalogue() {
        show { StudioReferencesScreen(state.book!!, StudioTier.Lite, state) }
        // More than one node carries the add label; the first one is clicked.
        compose.onAllNodesWithText(text(R.string.sw_service_add))[0].performClick()
        AppStart.typeInDialog(compose, "Полировка кузова", text(R.string.sw_service_name))
        AppStart.tapInDialog(compose, text(R.string.sw_done))
        settle()
        assertTrue(state.book!!.services.any { it.name == "Полировка кузова" })
    }

    @Test
    fun expenseArticleIsAddedInTheReferences() {
        show { StudioReferencesScreen(state.book!!, StudioTier.Standard, state) }
        compose.onNodeWithText(text(R.string.sw_articles_title)).performClick()
        // The default articles are put in first.
        compose.waitForIdle()
        // settle waits for the default articles to be written before a new article is added.
        settle()
        compose.onAllNodesWithText(text(R.string.sw_article_new))[0].performScrollTo().performClick()
        // The name field sits in a dialog window: it is filled through its semantics.
        AppStart.typeInDialog(compose, "Аренда бокса")
        AppStart.tapInDialog(compose, text(R.string.sw_save))
        settle()
        // The new article must also carry the expense kind.
        assertTrue(state.book!!.articles.any { it.name == "Аренда бокса" && it.kind == StudioArticleKind.expense })
    }

    @Test
    fun certificateIsIssuedForAnAmountAndRedeemed() {
        show { StudioCertificateForm(state.book!!, state, null) {} }
        val issue = compose.onNodeWithText(text(R.string.sw_certificate_issue))
        // Issuing stays disabled until an amount is typed.
        issue.performScrollTo().assertIsNotEnabled()
        // Matching on both the label and a set-text action picks the amount input itself rather
        // than other text showing the same label.
        compose.onNode(hasText(text(R.string.sw_staff_amount)) and hasSetTextAction()).performTextInput("5000")
        issue.performScrollTo().performClick()
        settle()
        val issued = state.book!!.certificates.single()
        // The first certificate in a fresh book gets number 1 and keeps the typed amount of 5000
        // rubles.
        assertEquals(1L to 5000L, issued.number to issued.amountRubles)
        // Showing the form again with the issued certificate offers the redeem action instead of
        // issuing.
        show { StudioCertificateForm(state.book!!, state, issued) {} }
        compose.onNodeWithText(text(R.string.sw_certificate_redeem)).performScrollTo().performClick()
        settle()
        assertEquals(StudioCertificateStatus.redeemed, state.book!!.certificates.single().status)
    }
}
