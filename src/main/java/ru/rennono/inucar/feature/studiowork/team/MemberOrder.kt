package ru.rennono.inucar.feature.studiowork.team

import java.time.Instant
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus

/**
 * Наряд, видимый члену бригады.
 *
 * `total == null` — у какой-то строки нет цены или сумма не поместилась в `Long`.
 */
data class MemberOrder(
    val id: String,
    val number: Long,
    val status: StudioOrderStatus,
    val clientID: String?,
    val carID: String?,
    val note: String,
    val acceptedOn: Instant?,
    val dueOn: Instant?,
    val lines: List<MemberLine>,
    val discountRubles: Long?,
) {
    val total: Long?
        get() {
            // Итог считаем только когда известны цены всех строк; при переполнении итога нет.
            if (lines.any { it.priceRubles == null }) return null
            // Exact arithmetic throws on Long overflow, and runCatching turns that into a null
            // total.
            return runCatching {
                val sum = lines.fold(0L) { acc, line ->
                    Math.addExact(acc, Math.multiplyExact(line.quantity.toLong(), line.priceRubles!!))
                }
                // A missing discount counts as zero, and a discount larger than the sum gives 0;
                // for example, sum 500 and discount 800 give 0.
                var total = Math.subtractExact(sum, discountRubles ?: 0L)
                if (total < 0L) total = 0L
                total
            }.getOrNull()
        }
}
