/*
 * Lets the user edit a vehicle's purchase price, odometer at purchase and purchase date, and
 * writes them into the stored vehicle record's JSON payload. The composable keeps text and
 * epoch-day state for one vehicle and checks it with validPurchase and a date range. It calls
 * setOwnershipPurchase from a coroutine, leaving through onBack on success and showing
 * ExpenseSaveFailure on error. A saving flag blocks repeat saves, back navigation and the clear
 * button while a write runs.
 */
package ru.rennono.inucar.feature.expenses.ownership

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.expenses.ExpenseCalendar
import ru.rennono.inucar.feature.expenses.ExpenseFieldButton
import ru.rennono.inucar.feature.expenses.ExpenseHeader
import ru.rennono.inucar.feature.expenses.ExpenseInput
import ru.rennono.inucar.feature.expenses.ExpenseQuiet
import ru.rennono.inucar.feature.expenses.ExpenseSaveFailure
import ru.rennono.inucar.feature.expenses.dateText
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

/**
 * A null argument removes that key from the payload instead of storing JSON null, so passing all
 * nulls clears the whole purchase.
 */
suspend fun LocalRecords.setOwnershipPurchase(
    id: String,
    price: Long?,
    odometer: Int?,
    purchasedAtMs: Instant?,
) {
    // Validation runs only when at least one value is given, so the all-null clear passes.
    // Otherwise require throws IllegalArgumentException when validPurchase rejects the price or
    // odometer; the date is not passed to it.
    if (price != null || odometer != null || purchasedAtMs != null) {
        require(validPurchase(price, odometer))
    }
    // checkNotNull throws IllegalStateException when the record or its payload is missing; the
    // lambda returns the edited payload paired with the record's existing blobs.
    update("vehicle", id) { record ->
        val payload = checkNotNull(record?.payload).toMutableMap()
        fun set(key: String, value: Number?) {
            if (value == null) payload.remove(key) else payload[key] = JsonPrimitive(value)
        }
        set("purchasePriceRubles", price)
        set("purchaseOdometerKm", odometer)
        set("purchasedAtMs", purchasedAtMs?.toEpochMilli())
        JsonObject(payload) to record.blobs
    }
}

@Composable
fun OwnershipPurchaseEditor(
    vehicle: Vehicle,
    local: LocalRecords,
    zone: ZoneId,
    onBack: () -> Unit,
) {
    // An absent stored value starts as empty text. State is keyed on vehicle.id, so opening
    // another vehicle resets it while a configuration change keeps it.
    val price = rememberSaveable(vehicle.id) { mutableStateOf(vehicle.info.purchasePriceRubles?.toString().orEmpty()) }
    val odometer = rememberSaveable(vehicle.id) { mutableStateOf(vehicle.info.purchaseOdometerKm?.toString().orEmpty()) }
    // The date is held as an epoch day in zone. A value saved as local midnight converts back to
    // the same day.
    val day = rememberSaveable(vehicle.id) { mutableStateOf(vehicle.info.purchasedAtMs?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate().toEpochDay() }) }
    val picker = rememberSaveable { mutableStateOf(false) }
    val failure = rememberSaveable { mutableStateOf(false) }
    // This uses remember rather than rememberSaveable, so a recreated screen never starts stuck in
    // the saving state.
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val today = LocalDate.now(zone)
    val selected = day.value?.let(LocalDate::ofEpochDay)
    // Empty or non-digit text gives null. Because && binds tighter than ||, the date check means
    // no date, or a date from 1 Jan 1886 through today.
    val valid = validPurchase(price.value.toLongOrNull(), odometer.value.toIntOrNull()) &&
        (selected == null || selected >= LocalDate.of(1886, 1, 1) && selected <= today)
    // This reads the stored vehicle rather than the edited fields, so the clear button appears
    // only when something is already saved.
    val hasInfo = vehicle.info.purchasePriceRubles != null || vehicle.info.purchaseOdometerKm != null ||
        vehicle.info.purchasedAtMs != null
    // Stores the entered values, or with [clear] removes all purchase fields.
    fun save(clear: Boolean) {
        // A clear skips the validity check because it writes only nulls.
        if (saving.value || !clear && !valid) return
        saving.value = true
        scope.launch {
            try {
                local.setOwnershipPurchase(
                    vehicle.id,
                    if (clear) null else price.value.toLongOrNull(),
                    if (clear) null else odometer.value.toIntOrNull(),
                    if (clear) null else day.value?.let { LocalDate.ofEpochDay(it).atStartOfDay(zone).toInstant() },
                )
                // The screen closes only after the write succeeds.
                onBack()
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                failure.value = true
            } finally { saving.value = false }
        }
    }
    // While saving, system back is consumed by this empty handler and does nothing.
    BackHandler(saving.value) {}
    InUCarWarmCanvas(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The header's back action is ignored while a save runs.
            ExpenseHeader(
                stringResource(R.string.expenses_purchase),
                { if (!saving.value) onBack() },
                actions = {
                    InUCarButton(
                        stringResource(R.string.expenses_save),
                        { save(false) },
                        style = InUCarButtonStyle.Text,
                        enabled = valid && !saving.value,
                    )
                },
            )
            OwnershipReadingColumn(Modifier.verticalScroll(rememberScrollState())) {
                ExpenseQuiet(stringResource(R.string.expenses_no_purchase))
                OwnershipCard {
                    // Only digits are kept, capped at 9 for the price and 7 for the odometer. For
                    // example, pasting "1 200 000" leaves "1200000".
                    ExpenseInput(price.value, R.string.expenses_purchase_price, KeyboardType.Number) { price.value = it.filter { c -> c in '0'..'9' }.take(9) }
                    ExpenseInput(odometer.value, R.string.expenses_purchase_odometer, KeyboardType.Number) { odometer.value = it.filter { c -> c in '0'..'9' }.take(7) }
                    val title = stringResource(R.string.expenses_purchase_date)
                    // The visible title is hidden from accessibility and reused as the switch's
                    // description, so a screen reader announces it once, with the switch. Turning
                    // the switch on picks today; turning it off removes the date.
                    ListItem(
                        headlineContent = {
                            Text(
                                title,
                                Modifier.clearAndSetSemantics { hideFromAccessibility() },
                                style = InUCarType.support,
                            )
                        },
                        trailingContent = {
                            Switch(
                                day.value != null,
                                { day.value = if (it) today.toEpochDay() else null },
                                Modifier.semantics { contentDescription = title },
                            )
                        },
                        colors = ListItemDefaults.colors(containerColor = InUCarPalette.elevated),
                    )
                    // The date button exists only while a date is set; tapping it opens the
                    // calendar.
                    if (selected != null) ExpenseFieldButton(
                        R.string.expenses_purchase_date,
                        dateText(selected, includeYear = true),
                    ) { picker.value = true }
                }
                ExpenseQuiet(stringResource(R.string.expenses_purchase_note))
                if (hasInfo) OutlinedButton({ save(true) }, enabled = !saving.value) {
                    Text(stringResource(R.string.expenses_purchase_clear), color = if (saving.value) InUCarPalette.disabledText else InUCarPalette.danger)
                }
            }
        }
    }
    // The calendar opens on the chosen day or today, and max = today stops future dates.
    if (picker.value) ExpenseCalendar(
        selected ?: today,
        max = today,
        onClose = { picker.value = false },
        onSelect = { day.value = it.toEpochDay(); picker.value = false },
    )
    // Dismissing the dialog resets the flag. The flag is saveable, so the dialog survives
    // recreation.
    if (failure.value) ExpenseSaveFailure { failure.value = false }
}
