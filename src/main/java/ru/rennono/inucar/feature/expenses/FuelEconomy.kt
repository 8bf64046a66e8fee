/*
 * Turns fuel expenses into full-to-full legs per grade, flags outliers against each grade's median
 * and picks a main grade with its average; two helpers prepare legs for a plot.
 */
package ru.rennono.inucar.feature.expenses

/** Реальный расход: только залив‑в‑полный→залив‑в‑полный, пробег→литраж, одна марка бензина. */
fun fuelSummary(expenses: List<Expense>, window: ExpenseWindow?): FuelSummary {
    val cars = expenses.filter { it.category == ExpenseCategory.Fuel && it.fuel?.grade != null }
        .sortedWith(expenseOrder)

    val byGrade = cars.groupBy { checkNotNull(it.fuel?.grade) }

    val stats = byGrade.flatMap { (grade, items) ->
        val legs = fuelLegs(grade, items).filter { window == null || it.closedAt in window }
        if (legs.size >= 3) {
            // Выбросы относительно медианного расхода по этой марке помечаются как подозрительные
            val med = legs.map { it.consumption }.sorted().let { if (it.size % 2 == 0) (it[it.size/2-1] + it[it.size/2]) / 2 else it[it.size/2] }
            legs.map { it.copy(suspicious = it.consumption > (2 * med) || it.consumption < (0.4 * med)) }
        } else legs
    }.sortedBy { it.closedAt }

    // Основная марка: больше всего нормальных отрезков, затем больше пробег, затем по wire
    val best = stats.filter { !it.suspicious }.groupBy { it.grade }.entries.sortedWith(compareByDescending<Map.Entry<FuelGrade, List<FuelLeg>>> { it.value.size }.thenByDescending { it.value.sumOf { l -> l.distance } }.thenBy { it.key.wire }).firstOrNull()
    // Liters per 100 km over the main grade's normal legs: 40 L over 500 km gives 8.0.
    return FuelSummary(stats, best?.key, best?.let { 100.0 * it.value.sumOf { l -> l.liters } / it.value.sumOf { l -> l.distance }.toDouble() } )
}

internal fun fuelLegs(grade: FuelGrade, items: List<Expense>): List<FuelLeg> {
    val legs = mutableListOf<FuelLeg>()
    var previous: Int? = null
    var liters = 0.0
    var unknown = false
    var cost = 0L
    for (item in items) {
        val fuel = checkNotNull(item.fuel)
        // Fills after the last full fill with odometer add liters and cost, the closing one
        // included; fills before the first such fill are ignored.
        if (previous != null) {
            if (fuel.liters == null) unknown = true else liters += fuel.liters
            cost += item.amount
        }
        // A fill without odometer still counts, but it cannot close a leg.
        val km = item.odometer ?: continue
        if (!fuel.full) continue
        if (previous != null && km > previous && liters > 0 && !unknown) legs.add(FuelLeg(grade, km - previous, liters, item.spentAt, cost))
        // Counters reset on every full fill with odometer, even if its leg was rejected.
        previous = km; liters = 0.0; unknown = false; cost = 0L
    }
    return legs
}

/**
 * Latest 20 legs, oldest first.
 */
fun visibleFuelLegs(legs: List<FuelLeg>): List<FuelLeg> = legs.sortedBy { it.closedAt }.takeLast(20)

/**
 * 7 between 5 and 9 gives 0.5, and a flat range also gives 0.5.
 */
fun fuelPlotFraction(consumption: Double, minimum: Double, maximum: Double): Float = if (maximum > minimum) ((consumption - minimum) / (maximum - minimum)).toFloat() else 0.5f
