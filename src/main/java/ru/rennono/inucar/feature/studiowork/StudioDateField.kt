/*
 * Shows a labelled date row and, on demand, a calendar dialog for picking a day. The dialog's open
 * flag survives recreation. A picked day travels from the picker's UTC millis to a LocalDate, and
 * then to midnight in the device zone, before reaching onChange.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType

// A date row: the label, the day of value (or a dash) and a button that opens the calendar. The
// picked day is handed on as its start in the device zone.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioDateField(
    value: Instant?,
    label: Int,
    enabled: Boolean = true,
    onChange: (Instant) -> Unit,
) {
    // rememberSaveable keeps the dialog open across configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    // The same zone is used to show the current value and to convert the picked day back, so a day
    // round-trips unchanged.
    val zone = ZoneId.systemDefault()
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the spare width, which pushes the button to the end of the row.
        Text(stringResource(label), Modifier.weight(1f), color = InUCarPalette.secondaryText, style = InUCarType.support)
        InUCarButton(
            value?.let(::studioDate) ?: "\u2014",
            { open = true },
            style = InUCarButtonStyle.Secondary,
            enabled = enabled,
        )
    }
    if (open) {
        // The picker counts days in UTC millis, so the day is moved between zones by its date.
        val initial = value?.let { studioDay(it, zone).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
        // The initial selection is only used when the state is first created, so changes to value
        // while the dialog is open do not move it.
        val picker = rememberDatePickerState(initial)
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                InUCarButton(
                    stringResource(R.string.sw_done),
                    {
                        // The selection is null when no day is picked. The confirm button is
                        // disabled in that case.
                        picker.selectedDateMillis?.let { millis ->
                            val day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                            onChange(day.atTime(LocalTime.MIDNIGHT).atZone(zone).toInstant())
                        }
                        // The dialog closes whether or not a day was handed on.
                        open = false
                    },
                    style = InUCarButtonStyle.Text,
                    enabled = picker.selectedDateMillis != null,
                )
            },
            dismissButton = {
                InUCarButton(stringResource(R.string.sw_cancel), { open = false }, style = InUCarButtonStyle.Text)
            },
            colors = DatePickerDefaults.colors(containerColor = InUCarPalette.elevated),
        ) {
            // The picker's container colour matches the dialog's.
            DatePicker(picker, colors = DatePickerDefaults.colors(containerColor = InUCarPalette.elevated))
        }
    }
}
