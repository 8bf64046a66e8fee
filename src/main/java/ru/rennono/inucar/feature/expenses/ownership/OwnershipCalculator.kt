/*
 * Works out ownership costs for one vehicle from its expense entries, service and detailing
 * payments, mileage history and an optional market price snapshot. The constructor builds the
 * shared state once: today's date, the earliest record, the mileage scale, the policy year, the
 * depreciation state and a per-kilometre price loss. Every public method reads this state and
 * never changes it. amounts(window) does the core totalling, and report and yearDelta call it.
 * upcoming, reserve, fuelSwing and coverage pass the same state on to helper functions.
 */
package ru.rennono.inucar.feature.expenses.ownership

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.roundToLong
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.expenses.Expense
import ru.rennono.inucar.feature.expenses.ExpenseCategory
import ru.rennono.inucar.feature.expenses.ExpenseMileagePoint
import ru.rennono.inucar.feature.expenses.ExpensePayment
import ru.rennono.inucar.feature.expenses.ExpensePeriod
import ru.rennono.inucar.feature.expenses.ExpenseServicePlan
import ru.rennono.inucar.feature.expenses.ExpenseSources
import ru.rennono.inucar.feature.expenses.ExpenseWindow
import ru.rennono.inucar.feature.expenses.MonthCash
import ru.rennono.inucar.feature.expenses.forVehicle

class OwnershipCalculator(
    private val entries: List<Expense>,
    private val sources: ExpenseSources?,
    private val vehicle: Vehicle?,
    snapshot: ExpenseMarketSnapshot?,
    enabled: Boolean,
    private val now: Instant,
    val zone: ZoneId,
) {

    /**
     * A snapshot that does not belong to this vehicle is dropped here, so every later check sees
     * null.
     */
    val snapshot = snapshot?.takeIf { it.belongsTo(vehicle) }
    val today: LocalDate = now.atZone(zone).toLocalDate()
    private val service = sources?.service.orEmpty().forVehicle(vehicle?.id)
    private val detailing = sources?.detailing.orEmpty().forVehicle(vehicle?.id)
    /**
     * This is the earliest dated entry, service payment or detailing payment, and it is null when
     * there are none. It anchors history length, period windows and the six-month gate in
     * upcoming.
     */
    private val firstRecord = (entries.map(Expense::spentAt) +
        service.mapNotNull(ExpensePayment::date) +
        detailing.mapNotNull(ExpensePayment::date))
        .minOrNull()
    val scale = ownershipMileage(entries, sources, vehicle, now)
    val purchaseDate = vehicle?.info?.purchasedAtMs
        ?.let(Instant::ofEpochMilli)
    private val purchasePrice = vehicle?.info?.purchasePriceRubles
    private val purchaseOdometer = vehicle?.info?.purchaseOdometerKm
    /**
     * The latest mileage point on the scale wins over the profile mileage, which is only a
     * fallback.
     */
    private val currentOdometer = scale.points.lastOrNull()
        ?.mileage
        ?: vehicle?.info?.mileageKm
    /**
     * This builds the calendar year ending at policyEnd in the local zone, and it is handed to
     * accrueExpense.
     */
    private val policy = sources?.policyEnd
        ?.let { end -> ExpenseWindow(end.atZone(zone).minusYears(1).toInstant(), end) }
    val state = depreciationState(
        enabled = enabled,
        price = purchasePrice,
        purchaseOdometer = purchaseOdometer,
        currentOdometer = currentOdometer,
        snapshot = this.snapshot,
        now = now,
    )
    /**
     * Short-circuiting means checkNotNull runs only in the Ready state.
     */
    val thinEstimate = state == DepreciationState.Ready &&
        checkNotNull(this.snapshot).thinEstimate
    /**
     * The price drop is scaled by 100 and divided by kilometres driven since purchase. For
     * example, 1,000,000 bought and 800,000 now over 10,000→30,000 km gives 200,000×100/20,000 =
     * 1,000 per km. This relies on Ready guaranteeing every value is present.
     */
    private val priceLossPerKm = if (state == DepreciationState.Ready) {
        (checkNotNull(purchasePrice) - checkNotNull(this.snapshot).priceRubles) * 100.0 /
            (checkNotNull(currentOdometer) - checkNotNull(purchaseOdometer))
    } else {
        null
    }
    /**
     * The window runs from purchase (or first record) to the start of tomorrow, so today is
     * included. minOf keeps a future start from passing the end.
     */
    val lifetimeWindow = (purchaseDate ?: firstRecord)?.let { start ->
        val end = today.plusDays(1).atStartOfDay(zone).toInstant()
        ExpenseWindow(minOf(start, end), end)
    }
    /**
     * This counts whole days from the first record to now, never below zero.
     */
    val historyDays = firstRecord?.let { date ->
        ChronoUnit.DAYS.between(date.atZone(zone), now.atZone(zone))
            .coerceAtLeast(0)
            .toInt()
    }

    fun window(period: ExpensePeriod): ExpenseWindow? {
        return period.window(today, zone, firstRecord)
    }

    fun report(window: ExpenseWindow?): OwnershipReport {
        val lifetime = lifetimeWindow?.let(::amounts)
        val distance = lifetime?.distance
        // These are the days still missing from 60 days of history, and 0 once reached.
        val estimateDays = historyDays?.let { (60 - it).coerceAtLeast(0) }
        // These are the kilometres still missing from 1,500 lifetime km, where no known distance
        // counts as 0.
        val estimateKilometers = (1_500 -
            (distance ?: 0)).coerceAtLeast(0)
        val averageCost = lifetime?.averageBase ?: 0L
        val driftCost = lifetime?.depreciation
            ?.takeIf { !thinEstimate }
            ?: 0L
        // A rate is given only with at least 1,500 km, 60 days of history and a positive cost. It
        // is rounded to the nearest 10: 1,234,567 over 1,000 km gives 123.46, which becomes 123,
        // times 10 is 1,230. Depreciation is left out of the cost when the estimate is thin.
        val grossTenKilometers = (averageCost + driftCost)
            .takeIf {
                distance != null &&
                    distance >= 1_500 &&
                    estimateDays == 0 &&
                    it > 0
            }
            ?.let { cost -> ((cost.toDouble() / distance!!) / 10)
                .roundToLong() * 10 }
        return OwnershipReport(
            amounts = window?.let(::amounts),
            lifetime = lifetime,
            rate = grossTenKilometers,
            daysLeft = estimateDays,
            kilometersLeft = estimateKilometers,
            state = state,
        )
    }

    fun upcoming(): List<OwnershipBill> {
        // The result is empty unless a first record exists that is at least six months old. The !=
        // false check also catches the null case.
        if (firstRecord?.atZone(zone)?.plusMonths(6)?.toInstant()
            ?.let { it > now } != false) {
            return emptyList()
        }
        val vehicleId = vehicle?.id
        // The plan is matched case-insensitively by vehicle id, and a default plan for that id is
        // used if none matches.
        val cadenceProfile = sources?.servicePlans.orEmpty()
            .firstOrNull { it.vehicleId.equals(vehicleId, ignoreCase = true) }
            ?: ExpenseServicePlan(vehicleId)
        // Only mileage marks keyed by this vehicle's id are kept.
        val servicePoints = sources?.points.orEmpty()
            .mapNotNull { (id, point) ->
                point.takeIf {
                    id.equals(vehicleId, ignoreCase = true)
                }
            }
        val serviceDue = serviceDueForOwnership(
            visits = service,
            marks = servicePoints,
            plan = cadenceProfile,
            profileMileage = vehicle?.info?.mileageKm,
            now = now,
            zone = zone,
        )
        return upcomingBills(
            entries = entries,
            service = service,
            scale = scale,
            policyEnd = sources?.policyEnd,
            nextService = serviceDue,
            now = now,
            zone = zone,
        )
    }

    fun reserve(bills: List<OwnershipBill>): Long? {
        return monthlyReserve(bills, now)
    }

    fun fuelSwing(window: ExpenseWindow): FuelSwing? {
        return fuelYearSwing(
            entries = entries,
            current = window,
            first = firstRecord,
            scale = scale,
            zone = zone,
        )
    }

    /**
     * This compares the last 12 months with the 12 before them. It uses accrued amounts for thin
     * estimates and totals otherwise, and gives null when the earlier year is not positive.
     */
    fun yearDelta(): Long? {
        val current = now.atZone(zone).minusYears(1).toInstant()
        val previous = now.atZone(zone).minusYears(2).toInstant()
        val old = amounts(ExpenseWindow(previous, current))
        val fresh = amounts(ExpenseWindow(current, now))
        val oldValue = if (thinEstimate) old.accrued else old.total
        val newValue = if (thinEstimate) fresh.accrued else fresh.total
        return (newValue - oldValue)
            .takeIf { oldValue > 0 }
    }

    fun coverage(window: ExpenseWindow?): OwnershipCoverage {
        // Unlike firstRecord, coverage dates also include mileage points.
        return ownershipCoverage(
            entries = entries,
            dates = entries.map(Expense::spentAt) +
                service.mapNotNull(ExpensePayment::date) +
                detailing.mapNotNull(ExpensePayment::date) +
                scale.points.map(ExpenseMileagePoint::date),
            window = window,
            zone = zone,
        )
    }

    val oneOff: Boolean
        get() = entries.any(Expense::oneOff)

    fun amounts(window: ExpenseWindow): OwnershipAmounts {
        val months = mutableMapOf<ExpenseCategory, Long>()
        var accrued = 0L
        var fixed = 0L
        // Category sums include one-off expenses, while accrued and fixed leave them out.
        entries.forEach { expense ->
            val amount = accrueExpense(
                expense = expense,
                window = window,
                mileage = scale,
                policy = policy,
                zone = zone,
            )
            // Skipping zero amounts keeps categories with nothing in the window out of the map.
            if (amount == 0L) return@forEach
            months[expense.category] = (months[expense.category]
                ?: 0L) + amount
            if (expense.oneOff) return@forEach
            accrued += amount
            if (expense.category.isFixed) fixed += amount
        }
        // Without sources, cash is the sum of entries dated inside the window, and service and
        // detailing are 0.
        val cash = sources?.cash(entries, vehicle?.id, window)
            ?: MonthCash(entries.filter { it.spentAt in window }.sumOf(Expense::amount), 0L, 0L)
        // Depreciation counts from the later of window start and purchase date. It is null if that
        // start is not before the window end or the scale has no kilometres for the span.
        val depreciation = priceLossPerKm
            ?.let { loss ->
                val start = maxOf(
                    window.start,
                    purchaseDate ?: window.start,
                )
                if (start >= window.end) {
                    null
                } else {
                    scale.kilometers(
                        start = start,
                        end = window.end,
                    )
                        ?.let { kilometers ->
                            (loss * kilometers).roundToLong()
                        }
                }
            }
        return OwnershipAmounts(
            cash = cash,
            categories = months,
            averageBase = accrued + cash.service + cash.detailing,
            fixed = fixed,
            depreciation = depreciation,
            distance = scale.kilometers(
                start = window.start,
                end = window.end,
            ),
        )
    }
}
