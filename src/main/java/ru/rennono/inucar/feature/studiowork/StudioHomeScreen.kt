/*
 * Builds the studio home dashboard from the book's orders and leads. Figures for the current month
 * are remembered and recomputed only when their keys change. The visible cards go into a grid that
 * uses columns when the width and font scale allow, and each card kind picks its own content.
 * Every card is wrapped in an entrance animation keyed by its ordinal and in a menu for hiding it.
 * The hidden cards are listed after the grid, and tapping an order row hands its id to onOrder.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import java.time.LocalDate
import java.time.YearMonth
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.team.memberStatusTitle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// The studio's home: the cards the owner keeps visible, laid out by StudioHomeGrid, each with the
// menu that hides it, and the hidden ones to bring back below.
@Composable
fun StudioHomeScreen(
    book: StudioBook,
    state: StudioWorkspaceState,
    tier: StudioTier,
    onOrder: (String) -> Unit,
) {
    // layout.visible sets which cards appear and in what order.
    val layout = state.homeLayout
    val context = LocalContext.current
    // today is read on each composition. Because month is a remember key, the month figures are
    // rebuilt when the month changes.
    val today = LocalDate.now()
    val month = YearMonth.from(today)
    // Recomputed only when the orders list or the month changes. history is keyed on the whole
    // book.
    val monthOrders = remember(book.orders, month) { studioMonthOrders(book, month) }
    val history = remember(book, month) { studioHomeHistory(book, month) }
    // One calendar per orders list, shared by the week and agenda cards.
    val calendar = remember(book.orders) { StudioBookingCalendar(book.orders) }
    // The font scale takes part in the column decision, so larger text can keep a wide screen to
    // one column.
    val fontScale = LocalDensity.current.fontScale
    StudioDashboardPage(maxWidth = InUCarLayout.tableThreshold) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Inside BoxWithConstraints, maxWidth is this box's own width, not the screen's.
            val wide = studioHomeUsesColumns(maxWidth >= InUCarLayout.wideThreshold, maxWidth.value, fontScale)
            StudioHomeGrid(layout.visible, wide) { card ->
                StudioHomeEntrance(card.ordinal) {
                    StudioHomeCardMenu(card, layout) { menu ->
                        when (card) {
                            StudioHomeCard.hero -> StudioDashboardCard {
                                // The month title follows the first locale of the current
                                // configuration.
                                StudioHomeCardHeading(studioMonthTitle(month, context.resources.configuration.locales[0]), menu)
                                // The month's revenue is the sum of totalRubles over this month's
                                // orders.
                                Text(context.rubles(monthOrders.sumOf { it.totalRubles }), color = InUCarPalette.gold, style = InUCarType.dataLarge)
                                StudioDashboardFigure(R.string.sw_car_orders, monthOrders.size.toString())
                                // tier.finance is passed on, so the history chart depends on the
                                // studio's tier.
                                StudioHomeHistoryChart(history, tier.finance)
                            }
                            StudioHomeCard.funnel -> StudioDashboardCard {
                                StudioHomeCardHeading(stringResource(card.title), menu)
                                // associateWith over all entries gives every lead stage a count,
                                // zero included.
                                StudioFunnelHomeStages(StudioLeadStage.entries.associateWith { stage -> book.leads.count { it.stage == stage } })
                            }
                            StudioHomeCard.ring -> {
                                // The ring shows issued orders against all of this month's orders,
                                // both passed to studioPercent as Long.
                                val issued = monthOrders.count { it.status == StudioOrderStatus.issued }
                                StudioHomePercentCard(
                                    title = card.title,
                                    percent = studioPercent(issued.toLong(), monthOrders.size.toLong()),
                                    caption = stringResource(R.string.w3_orders_client_issued_count, issued.toString(), monthOrders.size.toString()),
                                    detail = null,
                                    menu = menu,
                                )
                            }
                            StudioHomeCard.statuses -> StudioDashboardCard {
                                StudioHomeCardHeading(stringResource(card.title), menu)
                                // The status shares cover all orders in the book, not only this
                                // month's.
                                studioStatusShares(book.orders).forEach { share ->
                                    Row(Modifier.fillMaxWidth()) {
                                        Text(stringResource(memberStatusTitle(share.status)), Modifier.weight(1f), style = InUCarType.body)
                                        Text("${share.count} · ${stringResource(R.string.sw_percent, share.percent)}", style = InUCarType.dataSmall)
                                    }
                                }
                            }
                            StudioHomeCard.week -> StudioDashboardCard {
                                StudioHomeCardHeading(stringResource(card.title), menu)
                                StudioWeekLoad(calendar.week(today), today, true)
                            }
                            StudioHomeCard.inWork -> StudioDashboardCard {
                                StudioHomeCardHeading(stringResource(card.title), menu)
                                // The in-work list is built from all orders. When it is empty, an
                                // empty-state message is shown.
                                val working = studioInWork(book.orders)
                                if (working.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_home_in_work_empty))
                                working.forEach { order -> StudioOrderRow(order) { onOrder(order.id) } }
                            }
                            StudioHomeCard.agenda -> StudioDashboardCard {
                                StudioHomeCardHeading(stringResource(card.title), menu)
                                // Deliveries of issued orders are done and left out.
                                val events = calendar.events(today, false) + calendar.events(today.plusDays(1), false)
                                if (events.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_home_agenda_empty))
                                // Each booking row gets onOrder, so it can open its order.
                                events.forEach { event -> StudioBookingRow(book, event, onOrder) }
                            }
                        }
                    }
                }
            }
        }
        // The hidden cards sit outside BoxWithConstraints, below the grid.
        StudioHomeHiddenCards(layout)
    }
}
