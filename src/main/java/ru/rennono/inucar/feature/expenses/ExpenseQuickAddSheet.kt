package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import kotlin.collections.listOf
import kotlin.text.drop
import kotlin.text.firstOrNull
import kotlin.text.toDoubleOrNull

// Stores a quick expense as a list of strings and restores it from that list.
private val quickSaver: Saver<QuickExpense, Any> = listSaver(
    save = {
        listOf(
            it.category.name, it.amount, it.liters, it.odometer,
            it.grade?.name ?: "", it.full.toString(), it.unitPrice,
            it.calculatedLiters?.toString() ?: "",
            it.place ?: "",
            it.yesterday.toString(),
            when (val s = it.spread) {
                // None saves as an empty string so restore's firstOrNull() yields null and falls
                // to the else branch. Months(3) saves as "m3" and Kilometers(500) as "k500";
                // restore keys on the first character and parses the rest. This string must stay
                // at index 10 to match restore.
                ExpenseSpread.None -> ""
                is ExpenseSpread.Months -> "m${s.count}"
                is ExpenseSpread.Kilometers -> "k${s.distance}"
            },
            it.oneOff.toString(),
        )
    },
    restore = {
        QuickExpense(
            category = ExpenseCategory.valueOf(it[0]),
            amount = it[1],
            liters = it[2],
            odometer = it[3],
            grade = it[4].takeIf(String::isNotEmpty)?.let(FuelGrade::valueOf),
            full = it[5].toBoolean(),
            unitPrice = it[6],
            calculatedLiters = it[7].toDoubleOrNull(),
            place = it[8].takeIf(String::isNotEmpty),
            yesterday = it[9].toBoolean(),
            spread = when (it[10].firstOrNull()) {
                'm' -> ExpenseSpread.Months(it[10].drop(1).toInt())
                'k' -> ExpenseSpread.Kilometers(it[10].drop(1).toInt())
                else -> ExpenseSpread.None
            },
            oneOff = it[11].toBoolean(),
        )
    },
)
