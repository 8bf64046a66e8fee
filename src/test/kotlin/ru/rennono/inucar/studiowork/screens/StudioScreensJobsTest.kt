package ru.rennono.inucar.studiowork.screens

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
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
import org.robolectric.annotation.Config
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.studiowork.StudioBookingScreen
import ru.rennono.inucar.feature.studiowork.StudioFinanceScreen
import ru.rennono.inucar.feature.studiowork.StudioFunnelScreen
import ru.rennono.inucar.feature.studiowork.StudioLead
import ru.rennono.inucar.feature.studiowork.StudioLeadBooking
import ru.rennono.inucar.feature.studiowork.StudioLeadStage
import ru.rennono.inucar.feature.studiowork.StudioReferencesScreen
import ru.rennono.inucar.feature.studiowork.StudioSignScreen
import ru.rennono.inucar.feature.studiowork.StudioSignatureState
import ru.rennono.inucar.feature.studiowork.StudioClient
import ru.rennono.inucar.feature.studiowork.StudioClientsScreen
import ru.rennono.inucar.feature.studiowork.StudioHomeCard
import ru.rennono.inucar.feature.studiowork.StudioHomeScreen
import ru.rennono.inucar.feature.studiowork.StudioInspectionScreen
import ru.rennono.inucar.feature.studiowork.StudioOrder
import ru.rennono.inucar.feature.studiowork.StudioOrderEditor
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus
import ru.rennono.inucar.feature.studiowork.StudioOrdersScreen
import ru.rennono.inucar.feature.studiowork.StudioTier
import ru.rennono.inucar.feature.studiowork.StudioWorkspaceState
import ru.rennono.inucar.feature.studiowork.studioNow

/** The owner's screens over a real workspace state and book store, one job each. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class StudioScreensJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()

    private lateinit var activity: ComponentActivity
    private lateinit var state: StudioWorkspaceState
    private val client = StudioClient("c1", studioNow(), "Анна Смирнова", "+7 900 000-00-00")

    @Before fun open() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val account = UUID.randomUUID().toString()
        state = StudioWorkspaceState(
            activity, account, LocalRecords(folder.root, account),
            CoroutineScope(SupervisorJob() + Dispatchers.Main), syncStudio = { true }, accessToken = { "" },
        )
        state.load()
        settle()
        state.saveClient(client) {}
        settle()
    }

    private fun settle() = compose.waitUntil(10_000) { !state.busy && state.book != null }

    private fun show(content: @Composable () -> Unit) {
        activity.setContent { content() }
        compose.waitForIdle()
    }

    private fun text(id: Int, vararg args: Any): String =
        ApplicationProvider.getApplicationContext<Application>().getString(id, *args)

    private fun newOrder(): StudioOrder {
        state.saveOrder(StudioOrder(id = UUID.randomUUID().toString(), number = 0, createdAt = studioNow(), clientID = client.id, status = StudioOrderStatus.new, acceptedOn = studioNow()), true) {}
        settle()
        return state.book!!.orders.last()
    }

    @Test
    fun homeCardHidesFromItsMenu() {
        show { StudioHomeScreen(state.book!!, state, StudioTier.Max) {} }
        compose.onNodeWithContentDescription(text(R.string.sw_home_card_actions, text(R.string.sw_home_month))).performClick()
        compose.onNodeWithText(text(R.string.sw_home_remove_card)).performClick()
        compose.waitForIdle()
        assertTrue(StudioHomeCard.hero !in state.homeLayout.visible)
    }

    @Test
    fun orderIsCreatedForTheClientAndMovesThroughTheGrid() {
        show { StudioOrderEditor(state.book!!, state, null, client.id, null) {} }
        compose.onNodeWithText(text(R.string.w3_orders_create_with_work)).performClick()
        settle()
        val order = state.book!!.orders.single()
        assertEquals(1L, order.number)
        show { StudioOrdersScreen(state.book!!, state, {}, {}, {}) }
        compose.onNodeWithText("\u2192 " + text(R.string.swb_order_in_work)).performClick()
        settle()
        assertEquals(StudioOrderStatus.inWork, state.book!!.order(order.id)!!.status)
    }

    @Test
    fun clientIsAddedFromTheRegistry() {
        show { StudioClientsScreen(state.book!!, state, false, {}, {}, {}) }
        compose.onNodeWithText(text(R.string.sw_new_client)).performClick()
        compose.onNodeWithText(text(R.string.sw_name)).performTextInput("Пётр")
        compose.onNodeWithText(text(R.string.sw_phone)).performTextInput("+7 911 111-11-11")
        compose.onNodeWithText(text(R.string.sw_save)).performClick()
        settle()
        assertTrue(state.book!!.clients.any { it.name == "Пётр" })
    }

    @Test
    fun bookingShowsTheDayIntakeAndOpensItsOrder() {
        val order = newOrder()
        var opened: String? = null
        show { StudioBookingScreen(state.book!!, true, {}) { opened = it } }
        compose.onAllNodesWithText(client.name, substring = true)[0].performClick()
        assertEquals(order.id, opened)
    }

    @Test
    fun schemeTapPlacesADamageMark() {
        val order = newOrder()
        show { StudioInspectionScreen(state, state.book!!.order(order.id)!!, {}, {}) }
        compose.onNodeWithContentDescription(text(R.string.sw_act_scheme)).performClick()
        settle()
        assertEquals(1, state.book!!.inspection(order.id)!!.marks.size)
    }

    @Test
    fun naryadIsSignedOnTheDevice() {
        val order = newOrder()
        show { StudioSignScreen(state.book!!, order, state, {}, {}) }
        listOf(R.string.volna3_studio_pdf_client_signature, R.string.volna3_studio_pdf_provider_signature).forEach {
            compose.onNodeWithContentDescription(text(it)).performScrollTo().performTouchInput { swipeRight() }
        }
        compose.onNodeWithText(text(R.string.sw_save_signatures)).performScrollTo().performClick()
        settle()
        val book = state.book!!
        assertEquals(StudioSignatureState.Signed, book.signatureState(book.order(order.id)!!))
    }

    @Test
    fun expenseIsBookedOnTheFinancePage() {
        state.prepareFinance()
        settle()
        show { StudioFinanceScreen(state.book!!, state, {}, {}, {}) }
        compose.onNodeWithText(text(R.string.sw_finance_new_expense)).performClick()
        compose.onNodeWithText(text(R.string.sw_staff_amount)).performTextInput("2500")
        compose.onNodeWithText(text(R.string.sw_finance_save_expense)).performClick()
        settle()
        assertEquals(2500L, state.book!!.operations.single().amountRubles)
    }

    @Test
    fun serviceIsAddedToTheCatalogue() {
        show { StudioReferencesScreen(state.book!!, StudioTier.Lite, state) }
        compose.onAllNodesWithText(text(R.string.sw_service_add))[0].performClick()
        compose.onNodeWithText(text(R.string.sw_service_name)).performTextInput("Полировка кузова")
        compose.onNodeWithText(text(R.string.sw_done)).performClick()
        settle()
        assertTrue(state.book!!.services.any { it.name == "Полировка кузова" })
    }

    @Test
    fun bookingALeadMakesItsClientAndCar() {
        state.saveLead(StudioLead("l1", studioNow()).copy(name = "Олег", phone = "+7 922 222-22-22", car = "Kia Rio")) {}
        settle()
        var booked: StudioLeadBooking? = null
        show { StudioFunnelScreen(state.book!!, state, null) { booked = it } }
        compose.onNodeWithText(text(R.string.sw_lead_book)).performScrollTo().performClick()
        settle()
        val book = state.book!!
        val client = book.client(booked!!.clientId)!!
        assertEquals("Олег", client.name)
        assertEquals(client.id, book.car(booked!!.carId)!!.clientID)
        assertEquals(StudioLeadStage.booked, book.leads.single().stage)
    }
}
