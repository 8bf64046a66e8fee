@file:JvmName("OwnershipMileageKt")

package ru.rennono.inucar.feature.expenses.ownership

import java.time.Duration
import java.time.Instant
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.expenses.Expense
import ru.rennono.inucar.feature.expenses.ExpenseMileagePoint
import ru.rennono.inucar.feature.expenses.ExpenseSources
import ru.rennono.inucar.feature.expenses.forVehicle

/** Точные секунды между датами — единая мера для долей периода в расчётах ownership. */
internal fun elapsed(start: Instant, end: Instant): Double =
    Duration.between(start, end).let { it.seconds + it.nano / 1e9 }

/**
 * Собрать опорную одометрию ownership-авто из всех источников.
 */
internal fun ownershipMileage(
    entries: List<Expense>,
    sources: ExpenseSources?,
    vehicle: Vehicle?,
    now: Instant,
): OwnershipMileage {
    val raw = ArrayList<ExpenseMileagePoint>()
    // Expenses without an odometer reading add no point.
    entries.forEach { entry -> entry.odometer?.let { raw.add(ExpenseMileagePoint(entry.spentAt, it)) } }
    sources?.service.orEmpty()
        .forVehicle(vehicle?.id).forEach { payment ->
            val odometer = payment.mileage
            val date = payment.date
            // Service payments missing either a mileage or a date are skipped.
            if (odometer != null && date != null) raw.add(ExpenseMileagePoint(date, odometer))
        }
    sources?.points.orEmpty().forEach { (mileageVehicleId, point) ->
        if (mileageVehicleId.equals(vehicle?.id, ignoreCase = true)) raw.add(point)
    }
    // Текущий одометр авто как самая свежая точка — если он больше всех
    // зафиксированных показаний.
    vehicle?.info?.mileageKm?.let { current ->
        if (current > 0 && current > (raw.maxOfOrNull { it.mileage } ?: -1)) {
            raw.add(ExpenseMileagePoint(now, current))
        }
    }
    // The constructor handles ordering, duplicates and splitting.
    return OwnershipMileage(raw)
}
