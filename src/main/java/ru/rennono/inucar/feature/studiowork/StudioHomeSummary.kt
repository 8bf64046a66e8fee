package ru.rennono.inucar.feature.studiowork

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlin.comparisons.nullsLast

/** Заказы месяца по дате принятия, а если её нет — по дате создания. */
fun studioMonthOrders(
    book: StudioBook,
    month: YearMonth,
    zone: ZoneId = ZoneId.systemDefault(),
): List<StudioOrder> = book.orders.filter { order ->
    YearMonth.from((order.acceptedOn ?: order.createdAt).atZone(zone)) == month
}

/**
 * Активные заказы (не более пяти): сначала ближайшие по сроку,
 * дальше — самые свежие по номеру.
 */
fun studioInWork(orders: List<StudioOrder>): List<StudioOrder> = orders
    .asSequence()
    .filter { it.status == StudioOrderStatus.inWork || it.status == StudioOrderStatus.ready }
    .sortedWith(
        compareBy<StudioOrder, java.time.Instant?>(nullsLast()) { it.dueOn }
            .thenByDescending { it.number },
    )
    .take(5)
    .toList()

/** Разбивка заказов по статусам: количество и доля. */
fun studioStatusShares(orders: List<StudioOrder>): List<StudioStatusShare> {
    val byStatus = orders.groupingBy { it.status }.eachCount()
    // One value per status, in entries order. Statuses without orders count as 0, so each index
    // matches entries.
    val values = StudioOrderStatus.entries.map { (byStatus[it] ?: 0).toLong() }
    val percents = studioLargestShares(values)
    // percents[i] belongs to entries[i]. An empty order list still yields a row for every status.
    return StudioOrderStatus.entries.mapIndexed { i, status ->
        StudioStatusShare(status, byStatus[status] ?: 0, percents[i])
    }
}

/** Помесячная история: текущий и пять предыдущих месяцев. */
fun studioHomeHistory(
    book: StudioBook,
    month: YearMonth,
    zone: ZoneId = ZoneId.systemDefault(),
): List<StudioHomeMonthPoint> = (5 downTo 0).map { offset ->
    val target = month.minusMonths(offset.toLong())
    // Offsets 5 down to 0 put the oldest month first and month itself last. zone affects only
    // order dates, not finances.
    val orderRubles = studioMonthOrders(book, target, zone).sumOf { it.totalRubles }
    StudioHomeMonthPoint(
        month = target,
        orderRubles = orderRubles,
        finances = studioFinanceSummary(book.operations, target),
    )
}
