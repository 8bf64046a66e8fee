package ru.rennono.inucar.feature.expenses.ownership

import java.time.Instant
import ru.rennono.inucar.feature.expenses.ExpenseMileagePoint
import ru.rennono.inucar.feature.expenses.validOdometer
import kotlin.math.roundToInt

/**
 * Опорная одометрия авто: точки из всех источников (журнал трат, платежи ТО,
 * показания «мой авто», текущий одометр авто). Линия разбивается на отрезки по
 * откатам одометра (сброс счётчика) — пробег никогда не тянется через такой обрыв.
 */
class OwnershipMileage(raw: List<ExpenseMileagePoint>) {

    /**
     * Points sorted by date, with at most one point per date; a segment needs two of them.
     */
    val points: List<ExpenseMileagePoint>
    private val segments: List<List<ExpenseMileagePoint>>

    init {
        // Несколько записей в один день — берём максимальный пробег.
        points = raw.groupBy { it.date }
            .map { (_, group) -> group.reduce { a, b -> if (a.mileage >= b.mileage) a else b } }
            .sortedBy { it.date }
        val out = ArrayList<List<ExpenseMileagePoint>>()
        var start = 0
        for (i in 1 until points.size) {
            // Any drop starts a new segment at the dropping point: 100, 200, 50, 80 gives [100,
            // 200] and [50, 80].
            if (points[i].mileage < points[i - 1].mileage) {
                out.add(points.subList(start, i))
                start = i
            }
        }
        if (points.isNotEmpty()) out.add(points.subList(start, points.size))
        // Single-point segments are dropped: they have no span to interpolate across or divide by.
        segments = out.filter { it.size >= 2 }
    }

    /**
     * Пробег за окно ownership-периода (имена из [ExpenseWindow]): по каждому
     * сегменту дельта между интерполированными одометрами на границах окна.
     * null — нет валидной линии на окне.
     */
    fun kilometers(start: Instant, end: Instant): Int? {
        var km = 0
        var any = false
        for (s in segments) {
            val a = maxOf(start, s.first().date)
            val b = minOf(end, s.last().date)
            // The window is clipped to each segment, so a counter reset never adds a negative
            // delta. A single-instant overlap adds nothing.
            if (a < b) {
                km += interpolate(s, b) - interpolate(s, a)
                any = true
            }
        }
        // null means no segment overlaps the window, which is different from an overlap with zero
        // distance.
        return if (any) km else null
    }

    /**
     * Выведенная норма пробега: суммарный пробег всех сегментов на их суммарную
     * длительность в днях. null — наблюдений меньше 14 дней или норма вне (0, 1000] км/день.
     */
    val kilometersPerDay: Double?
        get() {
            val km = segments.sumOf { it.last().mileage - it.first().mileage }
            val days = segments.sumOf {
                elapsed(it.first().date, it.last().date) / 86_400.0
            }
            // A flat line (zero km) is rejected too. Example: 1400 km over 28 days gives 50
            // km/day.
            return if (days >= 14.0 && km / days > 0.0 && km / days <= 1000.0) km / days else null
        }

    /**
     * Экстраполяция текущего одометра «сейчас»: последняя точка + выведенная
     * норма × дни до now (не меньше нуля), с округлением до 10 км.
     * null — нет точек, нет нормы или оценка не меньше 2 000 000 км.
     */
    fun estimate(now: Instant): Int? {
        val last = points.lastOrNull() ?: return null
        val rate = kilometersPerDay ?: return null
        val days = elapsed(last.date, now) / 86_400.0
        // If now is before the last point, nothing is added.
        val guess = last.mileage + maxOf(days, 0.0) * rate
        // Rounds to 10 km: 123_456.7 becomes 123_460.
        return if (guess < 2_000_000) validOdometer((guess / 10).roundToInt() * 10) else null
    }

    /** Одометр на отметке [date]: точное попадание или интерполяция между соседями сегмента. */
    private fun interpolate(seg: List<ExpenseMileagePoint>, date: Instant): Int {
        // Callers pass a date within the segment's first..last range, so a miss always falls
        // between two points.
        val index = seg.binarySearchBy(date) { it.date }
        if (index >= 0) return seg[index].mileage
        val prev = seg[-index - 1] // первый индекс с date > искомой
        val before = seg[-index - 2] // дата внутри сегмента, поэтому сосед слева есть
        // This is above zero because dates inside a segment are unique. Example: 1000 at day 0 and
        // 1300 at day 10 give 1120 at day 4.
        val span = elapsed(before.date, prev.date)
        return before.mileage + (
            (prev.mileage - before.mileage).toDouble() * elapsed(before.date, date) / span
            ).roundToInt()
    }
}
