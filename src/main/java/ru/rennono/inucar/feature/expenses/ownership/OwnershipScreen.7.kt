/*
 * Renders two expense cards in Compose: a trip cost estimator and a list of upcoming ownership
 * bills. The trip card keeps the raw typed text in saved state and parses it with
 * ownershipTripKilometers on each recomposition. It multiplies the result by the per-km rate from
 * OwnershipRates. The upcoming card gets bills from the calculator once per calculator instance
 * and shows at most three, each with its amount, due date and basis. It then shows a monthly
 * reserve computed over the full list.
 */
package ru.rennono.inucar.feature.expenses.ownership

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.expenses.ExpenseHeading
import ru.rennono.inucar.feature.expenses.ExpenseMoney
import ru.rennono.inucar.feature.expenses.ExpenseQuiet
import ru.rennono.inucar.feature.expenses.dateText
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType

// Keeps only the digits; a positive value is capped at 100 000 km.
fun ownershipTripKilometers(input: String): Int? {
    // Non-digits are dropped before parsing, so "1 200" gives 1200 and "-5" gives 5. Parsing as
    // Long keeps long digit runs from overflowing Int. toLongOrNull gives null when no digits
    // remain or the number exceeds Long, and takeIf turns zero into null.
    val value = input.filter { it in '0'..'9' }.toLongOrNull()?.takeIf { it > 0 }
    // The cap is applied before toInt, so the conversion cannot overflow; "250000" gives 100000.
    return value?.coerceAtMost(100_000)?.toInt()
}

@Composable
internal fun OwnershipTrip(rates: OwnershipRates) {
    // The text is stored unfiltered, so the user sees exactly what they typed; only the parsed
    // value is cleaned.
    var input by rememberSaveable { mutableStateOf("") }
    val perKm = rates.variablePerKm
    val fixedMonth = rates.fixedPerMonth

    OwnershipCard {
        ExpenseHeading(stringResource(R.string.expenses_trip_title))
        // Without a per-km rate, the card shows just the heading and the note, with no field or
        // result.
        if (perKm != null) {
            // The fixed-plus-rolling line needs both rates, so it is skipped when only the per-km
            // rate is known.
            if (fixedMonth != null) {
                Text(
                    text = stringResource(
                        R.string.expenses_fixed_and_rolling,
                        ExpenseMoney.monthly(fixedMonth),
                        ExpenseMoney.rate(perKm),
                    ),
                    style = InUCarType.support,
                )
            }
            // Read here because stringResource is composable and cannot be called inside the
            // non-composable semantics block below.
            val description = stringResource(R.string.expenses_trip_field)
            TextField(
                value = input,
                onValueChange = { input = it },
                textStyle = InUCarType.dataMedium,
                placeholder = { Text("340") },
                suffix = { Text(ExpenseMoney.KILOMETERS) },
                singleLine = true,
                shape = MaterialTheme.shapes.small,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = description },
            )
            // A result appears only for a positive parsed distance: input "340" gives 340 km
            // costing perKm × 340. The polite live region lets screen readers announce each
            // updated total.
            ownershipTripKilometers(input)?.let { km ->
                Text(
                    text = stringResource(
                        R.string.expenses_trip_result,
                        ExpenseMoney.mileage(km),
                        ExpenseMoney.rubles(perKm * km),
                    ),
                    style = InUCarType.dataMedium,
                    color = InUCarPalette.gold,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
        ExpenseQuiet(stringResource(R.string.expenses_trip_note))
    }
}

@Composable
internal fun OwnershipUpcoming(calculator: OwnershipCalculator) {
    // Keyed on the calculator reference, so the bill list is recomputed only when a different
    // calculator is passed.
    val bills = remember(calculator) { calculator.upcoming() }
    OwnershipCard {
        ExpenseHeading(stringResource(R.string.expenses_upcoming))
        when {
            bills.isEmpty() -> ExpenseQuiet(stringResource(R.string.expenses_upcoming_empty))
            else -> {
                // Only the first three bills are shown, in the order upcoming() returns them.
                bills.take(3).forEach { bill ->
                    val titleRes = when (bill.kind) {
                        OwnershipBillKind.Insurance -> R.string.expenses_upcoming_insurance
                        OwnershipBillKind.Tax -> R.string.expenses_tax
                        OwnershipBillKind.Service -> R.string.expenses_service
                        OwnershipBillKind.Tires -> R.string.expenses_upcoming_tires
                    }
                    val basisRes = when (bill.kind) {
                        OwnershipBillKind.Insurance -> R.string.expenses_upcoming_insurance_basis
                        OwnershipBillKind.Tax -> R.string.expenses_upcoming_tax_basis
                        OwnershipBillKind.Service -> R.string.expenses_upcoming_service_basis
                        OwnershipBillKind.Tires -> R.string.expenses_upcoming_tires_basis
                    }
                    OwnershipValue(stringResource(titleRes), ExpenseMoney.rubles(bill.amount))
                    // The due instant is turned into a local date in the calculator's own zone,
                    // and a missing due date shows the unknown text instead.
                    val due = bill.due?.let { instant ->
                        stringResource(
                            R.string.expenses_upcoming_due,
                            dateText(instant.atZone(calculator.zone).toLocalDate(), true),
                        )
                    } ?: stringResource(R.string.expenses_upcoming_unknown)
                    // Joins the due text and the basis with a middle dot on one quiet line.
                    ExpenseQuiet("$due · ${stringResource(basisRes)}")
                }
                // The reserve covers every bill, not only the three shown, and a null result hides
                // the line.
                calculator.reserve(bills)?.let { monthly ->
                    ExpenseQuiet(stringResource(R.string.expenses_upcoming_reserve, ExpenseMoney.monthly(monthly)))
                }
            }
        }
    }
}
