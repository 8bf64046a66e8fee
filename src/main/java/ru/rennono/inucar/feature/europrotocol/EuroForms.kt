/*
 * Builds the Compose pieces of an accident-notice form for one driver: text inputs, three-way
 * yes/no chips, collapsible cards, a garage vehicle picker, an incident date and time card, and a
 * tappable car diagram for marking damage. The controls hold no copy of the notice. Each one reads
 * the current EuroDriver or EuroNotice and reports an edit as a new copied value through its
 * change callback. The caller must store that value and recompose, or the edit is lost. The only
 * local state is UI state: whether a card is expanded, whether the menu is open, and front or back
 * view. Plain helpers copy a garage vehicle into driver fields and format the localized incident
 * labels.
 */
package ru.rennono.inucar.feature.europrotocol

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Labels for the numbered circumstance checkboxes, 21 in all. A label's list index plus one is the
 * number stored in EuroDriver.circumstances, so the first entry is circumstance 1. Reordering this
 * list changes the meaning of saved selections.
 */
private val circumstanceLabels =
    listOf(
        R.string.europrotocol_circumstance_1,
        R.string.europrotocol_circumstance_2,
        R.string.europrotocol_circumstance_3,
        R.string.europrotocol_circumstance_4,
        R.string.europrotocol_circumstance_5,
        R.string.europrotocol_circumstance_6,
        R.string.europrotocol_circumstance_7,
        R.string.europrotocol_circumstance_8,
        R.string.europrotocol_circumstance_9,
        R.string.europrotocol_circumstance_10,
        R.string.europrotocol_circumstance_11,
        R.string.europrotocol_circumstance_12,
        R.string.europrotocol_circumstance_13,
        R.string.europrotocol_circumstance_14,
        R.string.europrotocol_circumstance_15,
        R.string.europrotocol_circumstance_16,
        R.string.europrotocol_circumstance_17,
        R.string.europrotocol_circumstance_18,
        R.string.europrotocol_circumstance_19,
        R.string.europrotocol_circumstance_20,
        R.string.europrotocol_circumstance_21,
    )

@Composable
internal fun EuroInput(label: Int, value: String, multiline: Boolean = false, limit: Int = 480, change: (String) -> Unit) {
    // Each keystroke is passed through euroLimit with this field's limit before it reaches change.
    // The field only shows what the caller passes back as value, so a caller that ignores change
    // leaves the text unchanged. Multiline fields grow from 2 to 5 visible lines. Other fields
    // stay on a single line.
    OutlinedTextField(
        value,
        { change(it.euroLimit(limit)) },
        Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = !multiline,
        minLines = if (multiline) 2 else 1,
        maxLines = if (multiline) 5 else 1,
        shape = MaterialTheme.shapes.small,
    )
}

/** Tri-state choice: not chosen, yes or no. */
@Composable
internal fun EuroYesNo(label: Int, value: Boolean?, change: (Boolean?) -> Unit) {
    Column {
        Text(stringResource(label), style = InUCarType.support)
        FlowRow(
            Modifier.selectableGroup().fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        ) {
            // The null chip is the "not chosen" option, selected while value is null. Clicking any
            // chip reports its own value, even when that chip is already selected.
            listOf(
                null to R.string.europrotocol_choose,
                true to R.string.europrotocol_yes,
                false to R.string.europrotocol_no,
            ).forEach { (selected, text) ->
                FilterChip(value == selected, { change(selected) }, label = { Text(stringResource(text)) })
            }
        }
    }
}

/** Card with a heading button that shows or hides its content. */
@Composable
internal fun EuroDisclosure(label: Int, initial: Boolean = false, content: @Composable () -> Unit) {
    // Saved with rememberSaveable, so the open or closed state survives configuration changes.
    // initial is read only on first composition.
    var expanded by rememberSaveable { mutableStateOf(initial) }
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            val title = stringResource(label)
            InUCarButton(
                title,
                { expanded = !expanded },
                Modifier.semantics { heading() },
                InUCarButtonStyle.Secondary,
            ) { Text(if (expanded) "▴" else "▾") }
            // Content is composed only while expanded. State remembered inside it, including
            // saveable state, is dropped when the card is collapsed.
            if (expanded) content()
        }
    }
}

/**
 * The vehicle name prefers makeAndModel and falls back to euroLabel when that is blank. The
 * fallback can still give a blank string if the nickname is blank too. A missing plate or VIN
 * becomes an empty string. The limits 480, 12 and 17 match the limits EuroDriverForm gives the
 * same three inputs, so imported values never exceed what a user could type there.
 */
internal fun EuroDriver.withVehicle(vehicle: Vehicle): EuroDriver {
    val value = vehicle.info.makeAndModel.ifBlank { vehicle.euroLabel() }
    return copy(
        vehicle = value.euroLimit(480),
        plate = vehicle.info.plate.orEmpty().euroLimit(12),
        vin = vehicle.info.vin.orEmpty().euroLimit(17),
    )
}

/**
 * Uses the nickname when it has non-blank text, otherwise makeAndModel.
 */
internal fun Vehicle.euroLabel(): String = info.nickname?.takeIf(String::isNotBlank) ?: info.makeAndModel
/**
 * Maps each importable field to a string resource for naming it. PolicyEnd and BirthDate use the
 * import_missing strings, while every other field reuses the form's own input label.
 */
internal val EuroDriverImportField.label: Int
    get() = when (this) {
        EuroDriverImportField.Vehicle -> R.string.europrotocol_vehicle
        EuroDriverImportField.Plate -> R.string.europrotocol_plate
        EuroDriverImportField.Vin -> R.string.europrotocol_vin
        EuroDriverImportField.Registration -> R.string.europrotocol_registration
        EuroDriverImportField.Insurer -> R.string.europrotocol_insurer
        EuroDriverImportField.Policy -> R.string.europrotocol_policy
        EuroDriverImportField.PolicyEnd -> R.string.europrotocol_import_missing_policy_end
        EuroDriverImportField.Driver -> R.string.europrotocol_driver
        EuroDriverImportField.BirthDate -> R.string.europrotocol_import_missing_birth
        EuroDriverImportField.Address -> R.string.europrotocol_address
        EuroDriverImportField.Telephone -> R.string.europrotocol_telephone
        EuroDriverImportField.License -> R.string.europrotocol_license
        EuroDriverImportField.LicenseDate -> R.string.europrotocol_license_date
        EuroDriverImportField.Owner -> R.string.europrotocol_owner
        EuroDriverImportField.OwnerAddress -> R.string.europrotocol_owner_address
    }

/**
 * Joins the vehicle label with the plate, or with the VIN when the plate is null or blank, using "
 * · " (for example "Nick · A123BC"). Null and blank parts are dropped. If nothing is left, the
 * garage_legacy_car string is shown. It is composable only because of that stringResource call.
 */
@Composable
internal fun Vehicle.euroImportLabel(): String =
    listOf(euroLabel(), info.plate?.takeIf(String::isNotBlank) ?: info.vin)
        .filterNotNull()
        .filter(String::isNotBlank)
        .joinToString(" · ")
        .ifBlank { stringResource(R.string.garage_legacy_car) }

@Composable
internal fun EuroVehiclePicker(vehicles: List<Vehicle>, selected: String?, onSelect: (Vehicle) -> Unit) {
    // Plain remember rather than rememberSaveable, so the menu closes after a configuration
    // change.
    val expanded = remember { mutableStateOf(false) }
    var open by expanded
    val feedback = LocalHapticFeedback.current
    val garage = stringResource(R.string.europrotocol_garage)
    // Matches on vehicle id. An unknown or null selected id leaves the button showing the generic
    // garage title.
    val selectedLabel = vehicles.firstOrNull { it.id == selected }?.euroImportLabel()
    Box(contentAlignment = Alignment.TopStart) {
        InUCarButton(
            selectedLabel ?: garage,
            {
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                open = true
            },
            Modifier.semantics {
                selectedLabel?.let {
                    contentDescription = garage
                    stateDescription = it
                }
            },
            InUCarButtonStyle.Secondary,
        )
        DropdownMenu(open, onDismissRequest = { open = false }) {
            vehicles.forEach {
                DropdownMenuItem(
                    text = { Text(it.euroImportLabel()) },
                    onClick = {
                        feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        open = false
                        onSelect(it)
                    },
                )
            }
        }
    }
}

/**
 * Formats the date in MEDIUM style and the time in SHORT style for the given locale. is24Hour
 * comes from the locale's short time pattern: 'a' is the AM/PM pattern letter, so a pattern
 * without it is treated as a 24-hour clock. For example, "h:mm a" gives false and "HH:mm" gives
 * true. The result feeds both the button labels and the TimePickerDialog mode.
 */
internal fun euroIncidentLabels(time: ZonedDateTime, locale: Locale): EuroIncidentLabels {
    val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    val clock = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
    val clockPattern =
        DateTimeFormatterBuilder.getLocalizedDateTimePattern(null, FormatStyle.SHORT, IsoChronology.INSTANCE, locale)
    return EuroIncidentLabels(
        date = time.format(date),
        time = time.format(clock),
        is24Hour = clockPattern.none { it == 'a' },
    )
}

@Composable
internal fun EuroIncidentTime(notice: EuroNotice, change: (Long) -> Unit) {
    val context = LocalContext.current
    val feedback = LocalHapticFeedback.current
    val locale = currentAppLanguage().formatLocale
    // occurredAt is epoch milliseconds, read in the notice's own zone and not the device zone, so
    // the labels and picker defaults show the incident's local wall time.
    val value = Instant.ofEpochMilli(notice.occurredAt).atZone(notice.zone)
    val today = Instant.now().atZone(notice.zone).toLocalDate()
    // Recomputed only when the instant or the app locale changes.
    val labels = remember(value, locale) { euroIncidentLabels(value, locale) }
    val dateAction = stringResource(R.string.europrotocol_set_date)
    val timeAction = stringResource(R.string.europrotocol_set_time)
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            Text(stringResource(R.string.europrotocol_incident_time), style = InUCarType.heading)
            InUCarButton(labels.date, {
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                // DatePickerDialog months are zero-based, so the stored month is passed as
                // monthValue - 1 and the picked month is turned back with month + 1. The time of
                // day from the current value is kept. The result is converted through the notice
                // zone and capped at the current time. For example, picking today while the stored
                // time is later than now saves the present moment instead.
                DatePickerDialog(context,
                    { _, year, month, day -> change(LocalDate.of(year, month + 1, day).atTime(value.toLocalTime()).atZone(notice.zone).toInstant().toEpochMilli().coerceAtMost(System.currentTimeMillis())) },
                    value.year, value.monthValue - 1, value.dayOfMonth,
                ).apply { datePicker.maxDate = today.atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.show()
            }, Modifier.semantics {
                contentDescription = dateAction
                stateDescription = labels.date
            }, InUCarButtonStyle.Secondary)
            InUCarButton(labels.time, {
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                // Keeps the stored date and replaces only hour and minute, so seconds become zero.
                // Like the date picker, it caps the result at the current time, so choosing a
                // later hour today saves now.
                TimePickerDialog(context,
                    { _, hour, minute ->
                        change(
                            value.toLocalDate().atTime(hour, minute).atZone(notice.zone).toInstant()
                                .toEpochMilli().coerceAtMost(System.currentTimeMillis()),
                        )
                    },
                    value.hour, value.minute, labels.is24Hour,
                ).show()
            }, Modifier.semantics {
                contentDescription = timeAction
                stateDescription = labels.time
            }, InUCarButtonStyle.Secondary)
        }
    }
}

/**
 * Lays out one driver's full section. Every callback builds its copy from the driver passed into
 * this composition. The caller must pass the updated driver back before the next edit, or that
 * edit would start from stale data. disagreement only changes the label of the final notes field.
 */
@Composable
internal fun EuroDriverForm(
    driver: EuroDriver,
    disagreement: Boolean,
    scanner: EuroDocumentScanner?,
    driverActions: @Composable () -> Unit = {},
    change: (EuroDriver) -> Unit,
) {
    // Shown only when a scanner is given. Each scanned field is written into the current driver
    // through field.applyTo and reported like a manual edit.
    scanner?.let { camera ->
        EuroDriverScan(camera) { field, value -> change(field.applyTo(driver, value)) }
    }
    driverActions()
    EuroDisclosure(R.string.europrotocol_driver_fields, initial = true) {
        // The limits here set the longest value each field accepts. Fields without a limit use
        // EuroInput's default of 480 characters.
        EuroInput(R.string.europrotocol_vehicle, driver.vehicle, limit = 480) { change(driver.copy(vehicle = it)) }
        EuroInput(R.string.europrotocol_plate, driver.plate, limit = 12) { change(driver.copy(plate = it)) }
        EuroInput(R.string.europrotocol_vin, driver.vin, limit = 17) { change(driver.copy(vin = it)) }
        EuroInput(R.string.europrotocol_registration, driver.registration, limit = 16) { change(driver.copy(registration = it)) }
        EuroInput(R.string.europrotocol_owner, driver.owner) { change(driver.copy(owner = it)) }
        EuroInput(R.string.europrotocol_owner_address, driver.ownerAddress) { change(driver.copy(ownerAddress = it)) }
        EuroInput(R.string.europrotocol_driver, driver.driver) { change(driver.copy(driver = it)) }
        EuroInput(R.string.europrotocol_birth_date, driver.birthDate, limit = 10) { change(driver.copy(birthDate = it)) }
        EuroInput(R.string.europrotocol_address, driver.address) { change(driver.copy(address = it)) }
        EuroInput(R.string.europrotocol_telephone, driver.telephone, limit = 25) { change(driver.copy(telephone = it)) }
        EuroInput(R.string.europrotocol_license, driver.license, limit = 20) { change(driver.copy(license = it)) }
        EuroInput(R.string.europrotocol_category, driver.category, limit = 12) { change(driver.copy(category = it)) }
        EuroInput(R.string.europrotocol_license_date, driver.licenseDate, limit = 10) { change(driver.copy(licenseDate = it)) }
        EuroInput(R.string.europrotocol_authority, driver.authority) { change(driver.copy(authority = it)) }
        EuroInput(R.string.europrotocol_insurer, driver.insurer) { change(driver.copy(insurer = it)) }
        EuroInput(R.string.europrotocol_policy, driver.policy, limit = 25) { change(driver.copy(policy = it)) }
        EuroInput(R.string.europrotocol_policy_end, driver.policyEnd, limit = 10) { change(driver.copy(policyEnd = it)) }
        EuroYesNo(R.string.europrotocol_casco, driver.casco) { change(driver.copy(casco = it)) }
    }
    // Damage, circumstances and the remaining questions start collapsed, unlike the driver fields
    // above.
    EuroDisclosure(R.string.europrotocol_damage_fields, initial = false) {
        EuroDamageMap(driver, change)
        EuroInput(R.string.europrotocol_damage, driver.damage, multiline = true) { change(driver.copy(damage = it)) }
        EuroInput(R.string.europrotocol_remarks, driver.remarks, multiline = true) { change(driver.copy(remarks = it)) }
        EuroDisclosure(R.string.europrotocol_circumstances, initial = false) {
            // Stores index + 1, so checking the fourth row adds 4 and unchecking it removes 4.
            circumstanceLabels.forEachIndexed { index, label ->
                val value = index + 1
                val selected = value in driver.circumstances
                // The whole row is the toggle and carries the checkbox role. This keeps the touch
                // target at least the minimum height and gives screen readers one control per
                // circumstance.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = InUCarLayout.minimumTarget).toggleable(
                        value = selected,
                        role = Role.Checkbox,
                        onValueChange = { checked ->
                            change(driver.copy(circumstances = if (checked) driver.circumstances + value else driver.circumstances - value))
                        },
                    ),
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(label), Modifier.weight(1f), style = InUCarType.support)
                    // A null onCheckedChange makes the checkbox display-only, so taps go to the
                    // row's toggleable.
                    Checkbox(selected, null)
                }
            }
        }
        EuroInput(R.string.europrotocol_other_circumstance, driver.otherCircumstance, multiline = true) { change(driver.copy(otherCircumstance = it)) }
        EuroInput(R.string.europrotocol_description, driver.description, multiline = true, limit = 1200) { change(driver.copy(description = it)) }
        EuroYesNo(R.string.europrotocol_owner_driving, driver.isOwner) { change(driver.copy(isOwner = it)) }
        EuroYesNo(R.string.europrotocol_can_move, driver.canMove) { change(driver.copy(canMove = it)) }
        // The location field appears only for an explicit "no". It stays hidden while the answer
        // is still unchosen (null).
        if (driver.canMove == false) {
            EuroInput(R.string.europrotocol_vehicle_location, driver.vehicleLocation) { change(driver.copy(vehicleLocation = it)) }
        }
        EuroInput(if (disagreement) R.string.europrotocol_describe_disagreement else R.string.europrotocol_back_notes, driver.difference, multiline = true) { change(driver.copy(difference = it)) }
    }
}

@Composable
private fun EuroDamageMap(driver: EuroDriver, change: (EuroDriver) -> Unit) {
    // Only picks which side a tap is recorded against, passed to markDamage as a flag. The drawing
    // itself is the same for both views.
    val front = rememberSaveable { mutableStateOf(true) }
    val currentFront by front
    FlowRow(Modifier.selectableGroup(), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        FilterChip(currentFront, { front.value = true }, label = { Text(stringResource(R.string.europrotocol_front_view)) })
        FilterChip(!currentFront, { front.value = false }, label = { Text(stringResource(R.string.europrotocol_back_view)) })
    }
    Text(stringResource(R.string.europrotocol_damage_help), style = InUCarType.support)
    val muted = InUCarPalette.secondaryText
    val mark = InUCarPalette.gold
    val silhouette = stringResource(R.string.europrotocol_silhouette)

    /** Latest tap handler, read by the long-lived pointer input. */
    val onPick by rememberUpdatedState { point: EuroPoint -> change(driver.markDamage(point, currentFront)) }
    // Positions are fractions of the canvas width and height from 0 to 1. For example, front is
    // (0.5, 0.05): centred and near the top edge.
    val targets = listOf(
        stringResource(R.string.europrotocol_hit_front) to EuroPoint(.5, .05),
        stringResource(R.string.europrotocol_hit_back) to EuroPoint(.5, .95),
        stringResource(R.string.europrotocol_hit_left) to EuroPoint(.05, .5),
        stringResource(R.string.europrotocol_hit_right) to EuroPoint(.95, .5),
    )
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Canvas(
            Modifier
                .size(width = 94.dp, height = 176.dp)
                .semantics {
                    contentDescription = silhouette
                    // Gives screen-reader users one action per side of the car. These actions
                    // always call markDamage with the front flag set to true, whatever view is
                    // chosen.
                    customActions = targets.map { (label, point) ->
                        CustomAccessibilityAction(label) {
                            change(driver.markDamage(point, true))
                            true
                        }
                    }
                }
                .pointerInput(Unit) {
                    // Turns a tap in pixels into fractions of the canvas size. On a 94 by 176
                    // pixel canvas, a tap at (47, 88) becomes (0.5, 0.5). Stored points therefore
                    // do not depend on screen density.
                    detectTapGestures { offset ->
                        onPick(EuroPoint(offset.x.toDouble() / size.width, offset.y.toDouble() / size.height))
                    }
                },
        ) {
            // The reverse of the tap mapping: it scales a stored fraction back to pixels on the
            // current canvas.
            fun offset(point: EuroPoint) = Offset(point.x.toFloat() * size.width, point.y.toFloat() * size.height)

            // Body outline and two translucent panels, then damage marks and the impact point.
            val corner = 26.dp.toPx()
            drawRoundRect(color = muted, cornerRadius = CornerRadius(corner, corner), style = Stroke(2.dp.toPx()))
            val inset = 11.dp.toPx()
            // Both panels span the width minus an 11dp inset on each side and are 25dp tall.
            val panel = Size(size.width - 2 * inset, 25.dp.toPx())
            val panelCorner = 8.dp.toPx()
            drawRoundRect(
                color = muted.copy(alpha = 0.35f),
                topLeft = Offset(inset, 22.dp.toPx()),
                size = panel,
                cornerRadius = CornerRadius(panelCorner, panelCorner),
            )
            val rearCorner = 8.dp.toPx()
            // The rear panel's top sits 47dp above the bottom, so its lower edge is 22dp from the
            // bottom. This mirrors the front panel, which starts 22dp from the top.
            drawRoundRect(
                color = muted.copy(alpha = 0.35f),
                topLeft = Offset(inset, size.height - 47.dp.toPx()),
                size = panel,
                cornerRadius = CornerRadius(rearCorner, rearCorner),
            )
            // Every damage mark is a small danger-coloured dot. The impact point is drawn after
            // them, so its larger gold dot stays on top where they overlap.
            driver.damageMarks.forEach { damage ->
                drawCircle(InUCarPalette.danger, 4.dp.toPx(), offset(damage))
            }
            driver.impact?.let { impact ->
                drawCircle(mark, 6.dp.toPx(), offset(impact))
            }
        }
    }
    // The undo button appears only when there is a mark to remove. It drops the most recently
    // added mark and leaves the impact point as it is.
    if (driver.damageMarks.isNotEmpty()) {
        val undo = stringResource(R.string.europrotocol_undo_damage)
        InUCarButton(
            undo,
            { change(driver.copy(damageMarks = driver.damageMarks.dropLast(1))) },
            style = InUCarButtonStyle.Text,
        )
    }
}
