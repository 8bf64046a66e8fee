/*
 * Compose helpers for the vehicle edit screen. They provide a labeled date button that opens the
 * platform date picker and can clear the date, a section heading, and a pair of photo buttons that
 * stack when the font scale is large. Two plain functions build the starting text fields and work
 * out which identity value to keep after editing. Both date buttons report the chosen date, or
 * null, through the same changed callback, and the label text comes from formatGarageDate.
 */
package ru.rennono.inucar.ui

import android.app.DatePickerDialog
import android.widget.DatePicker
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.time.LocalDate
import java.time.ZoneId
import ru.rennono.inucar.R
import java.util.Locale
import java.time.format.DateTimeFormatter
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.feature.garage.garagePortraitVin
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun GarageDateButton(
    label: Int,
    date: LocalDate?,
    enabled: Boolean = true,
    allowClear: Boolean = true,
    maxDate: LocalDate? = null,
    changed: (LocalDate?) -> Unit,
) {
    val context = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.Top) {
        val labelText = stringResource(label)
        // A null date shows the unspecified-value string instead of a formatted date.
        val dateText = date?.let(::formatGarageDate) ?: stringResource(R.string.vehicle_unspecified)
        InUCarButton(
            text = stringResource(R.string.vehicle_field_value, labelText, dateText),
            onClick = remember(date, context, changed, maxDate) {
                {
                    // The dialog opens on the stored date, or on today if none is set.
                    // DatePickerDialog counts months from zero, so December goes in as 11 and a
                    // picked 11 comes back as month 12.
                    val shown = date ?: LocalDate.now()
                    val dialog = DatePickerDialog(
                        context,
                        { _: DatePicker, year: Int, month: Int, day: Int -> changed(LocalDate.of(year, month + 1, day)) },
                        shown.year,
                        shown.monthValue - 1,
                        shown.dayOfMonth,
                    )
                    if (maxDate != null) {
                        // The picker limit is in epoch milliseconds at the start of maxDate in the
                        // device's zone, so maxDate itself can still be picked.
                        dialog.datePicker.maxDate = maxDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    }
                    dialog.show()
                }
            },
            modifier = Modifier.weight(1f, fill = false),
            style = InUCarButtonStyle.Secondary,
            enabled = enabled,
        )
        // Clear appears only when there is a date to clear and clearing is allowed. It passes null
        // to changed.
        if (date != null && allowClear) {
            InUCarButton(
                text = stringResource(R.string.clear),
                onClick = remember(changed) { { changed(null) } },
                style = InUCarButtonStyle.Text,
                enabled = enabled,
            )
        }
    }
}
@Composable
fun SectionTitle(label: Int) {
    val text = stringResource(label)
    // The heading semantics let accessibility services treat the title as a heading when they move
    // through the screen.
    val modifier = Modifier.semantics { heading() }
    Text(
        text = text,
        modifier = modifier,
        style = InUCarType.title,
    )
}
@Composable
internal fun PhotoButtons(firstLabel: Int, first: () -> Unit, secondLabel: Int, second: () -> Unit, enabled: Boolean) {
    // At or above InUCarLayout.verticalFontScale each row holds one button. Below it both buttons
    // share one row, split equally by weight.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        maxItemsInEachRow = if (LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale) 1 else 2,
    ) {
        InUCarButton(stringResource(firstLabel), first, modifier = Modifier.weight(1f), style = InUCarButtonStyle.Secondary, enabled = enabled)
        InUCarButton(stringResource(secondLabel), second, modifier = Modifier.weight(1f), style = InUCarButtonStyle.Secondary, enabled = enabled)
    }
}
/**
 * The list order is VIN, plate, sts, brand, model. If info is null, the info fields become empty
 * strings.
 */
internal fun initialFields(info: VehicleInfo?, sts: String, dossierVin: String?) = arrayListOf<String>(
    garagePortraitVin(info, dossierVin.orEmpty()),
    info?.plate.orEmpty(),
    sts,
    info?.brand.orEmpty(),
    info?.modelName.orEmpty(),
)

/**
 * Reads slot field.ordinal. An edit that differs from baseline wins, trimmed: baseline "A1" and
 * value " B2 " gives "B2". An unchanged value gives "" for a different vehicle, otherwise
 * previous. The comparison happens before trimming, so " A1" still counts as an edit and yields
 * "A1".
 */
internal fun editedIdentity(
    field: VehicleField,
    previous: String,
    values: List<String>,
    baseline: List<String>,
    differentVehicle: Boolean,
) = values[field.ordinal].takeIf { it != baseline[field.ordinal] }?.trim() ?: if (differentVehicle) "" else previous

/** A garage date as the editor shows it, e.g. "3 декабря 2026". */
private fun formatGarageDate(date: LocalDate): String =
    DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru")).format(date)
