/*
 * Renders the vehicle-recognition card for the try-on feature, a dialog for correcting the
 * recognized fields by hand, and a panel of recommendations for a chosen vehicle. TryOnVehicleCard
 * takes the recognition report and any confirmed fields from its caller, picks a status line and
 * hint from them, and lists the fields it shows. Pressing the card's button sets a saveable
 * refining flag that opens TryOnVehicleCorrection, seeded with the fields currently shown. Only
 * the dialog's done action passes new fields back through onConfirm; cancelling or dismissing
 * closes the dialog without calling back.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.window.Dialog
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Picks an optional hint string for an unconfirmed report, and the order of the checks decides the
 * result. An unreadable image gives no hint, even if the status is also NotVehicle. Multiple
 * vehicles win over NeedsConfirmation. If the report is null, every condition is false and the
 * result is tryon_vehicle_local_unavailable. That also happens when issues is null, because null
 * == false is false.
 */
internal fun tryOnVehicleHint(report: TryOnVehicleReport?): Int? = when {
    report?.issues?.contains("unreadable_image") == true -> null
    report?.status == TryOnRecognitionStatus.NotVehicle -> R.string.tryon_vehicle_not_found_detail
    report?.hasMultipleVehicles == true -> R.string.tryon_vehicle_choose_full_photo
    report?.status == TryOnRecognitionStatus.NeedsConfirmation -> null
    report?.issues?.contains("low_resolution") == true -> R.string.tryon_vehicle_choose_full_photo
    // Reached only when no earlier case matched. A make or a model is enough to ask the user to
    // review rather than retake the photo.
    report?.editableFields?.let { it.make != null || it.model != null } == true -> R.string.tryon_vehicle_review_detail
    report?.issues?.contains("identity_model_unavailable") == false -> R.string.tryon_vehicle_choose_full_photo
    else -> R.string.tryon_vehicle_local_unavailable
}

/**
 * Shows nothing but an empty state without a photo, and a loading state while analyzing. Once
 * fields are confirmed, the result stays on screen even if analyzing is still true. The correction
 * dialog is composed outside the card, so it can open whatever the card is showing.
 */
@Composable
internal fun TryOnVehicleCard(
    hasPhoto: Boolean, analyzing: Boolean, report: TryOnVehicleReport?,
    confirmed: TryOnVehicleFields?, onConfirm: (TryOnVehicleFields) -> Unit,
) {
    // rememberSaveable keeps the dialog open across configuration changes and process recreation.
    var refining by rememberSaveable { mutableStateOf(false) }
    // Confirmed fields take precedence over recognized ones. With neither present, a default
    // TryOnVehicleFields is shown, so every row falls back to the unknown label.
    val shown = confirmed ?: report?.editableFields ?: TryOnVehicleFields()
    val haptic = LocalHapticFeedback.current
    InUCarCard(Modifier.fillMaxWidth().testTag("vehicle-recognition-card")) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            Text(stringResource(R.string.tryon_vehicle_title), Modifier.semantics { heading() }, style = InUCarType.heading)
            when {
                !hasPhoto -> InUCarState(InUCarStateKind.Empty, stringResource(R.string.tryon_vehicle_idle))
                analyzing && confirmed == null -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.tryon_vehicle_analyzing))
                else -> {
                    // A NeedsConfirmation report counts as a success-style detection only for a
                    // single vehicle. With several vehicles it falls through to the later status
                    // cases.
                    val clarify = report?.status == TryOnRecognitionStatus.NeedsConfirmation && !report.hasMultipleVehicles
                    // The order matches the hint logic. For example, an unreadable NotVehicle
                    // report shows tryon_archive_photo_unreadable, not tryon_vehicle_not_found.
                    val status = when {
                        confirmed != null -> R.string.tryon_vehicle_entered
                        clarify -> R.string.tryon_vehicle_detected
                        report?.issues?.contains("unreadable_image") == true -> R.string.tryon_archive_photo_unreadable
                        report?.status == TryOnRecognitionStatus.NotVehicle -> R.string.tryon_vehicle_not_found
                        shown.make == null && shown.model == null -> R.string.tryon_vehicle_clarify
                        else -> R.string.tryon_vehicle_review
                    }
                    // A null kind means the status is drawn as coloured text instead of an
                    // InUCarState. A null report is treated as an error, and NotVehicle is treated
                    // as empty.
                    val stateKind = when {
                        confirmed != null || clarify -> null
                        report == null -> InUCarStateKind.Error
                        report.status == TryOnRecognitionStatus.NotVehicle -> InUCarStateKind.Empty
                        report.status == TryOnRecognitionStatus.Unavailable -> InUCarStateKind.Error
                        else -> null
                    }
                    // The text branch is a polite live region, so status changes are announced
                    // without interrupting. It is green when confirmed or clarified and amber
                    // otherwise.
                    if (stateKind != null) InUCarState(stateKind, stringResource(status))
                    else Text(
                        stringResource(status), Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = if (confirmed != null || clarify) InUCarPalette.success else InUCarPalette.warning,
                        style = InUCarType.support,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                        // Unknown enum values are treated like missing ones, so those rows show
                        // tryon_vehicle_unknown rather than an "unknown" label for the enum.
                        val bodyStyle = shown.bodyStyle.takeUnless { it == TryOnBodyStyle.Unknown }
                        val viewpoint = shown.viewpoint.takeUnless { it == TryOnViewpoint.Unknown }
                        listOf(
                            R.string.tryon_vehicle_make to shown.make,
                            R.string.tryon_vehicle_model to shown.model,
                            R.string.tryon_vehicle_generation to shown.generation,
                            R.string.tryon_vehicle_body to bodyStyle?.let { stringResource(it.label) },
                            R.string.tryon_vehicle_viewpoint to viewpoint?.let { stringResource(it.label) },
                        ).forEach { (label, value) ->
                            TryOnVehicleFact(stringResource(label), value ?: stringResource(R.string.tryon_vehicle_unknown))
                        }
                    }
                    // Hints and the server-transfer notice describe the recognition result, so
                    // they are hidden once the user has confirmed fields.
                    if (confirmed == null) {
                        tryOnVehicleHint(report)?.let { Text(stringResource(it), style = InUCarType.support) }
                        if (report?.usedServer == true) Text(
                            stringResource(R.string.tryon_vehicle_transfer),
                            style = InUCarType.support,
                        )
                    }
                    // The label reads as manual entry before confirmation and as edit afterwards,
                    // but both open the same dialog.
                    InUCarButton(
                        stringResource(if (confirmed == null) R.string.tryon_vehicle_manual else R.string.tryon_vehicle_edit),
                        {
                            haptic.performHapticFeedback(HapticFeedbackType.KeyboardTap)
                            refining = true
                        },
                        Modifier.testTag("vehicle-recognition-refine"), InUCarButtonStyle.Text,
                    )
                }
            }
        }
    }
    // The dialog starts from the shown fields. On done, the caller is notified first, then the
    // dialog closes, then confirm haptics play.
    if (refining) TryOnVehicleCorrection(shown, { refining = false }) {
        onConfirm(it)
        refining = false
        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
    }
}

/**
 * Label and value are merged into one accessibility node, so they are read together.
 */
@Composable private fun TryOnVehicleFact(label: String, value: String) {
    BoxWithConstraints(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
        // For example, a font scale at or above verticalFontScale, or a width below
        // entryMinimumWidth, stacks the label above the value. Otherwise a row gives the label one
        // third of the width and the value two thirds.
        val large = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale || maxWidth < InUCarLayout.entryMinimumWidth
        if (large) Column(verticalArrangement = Arrangement.Top) {
            Text(label, color = InUCarPalette.secondaryText, style = InUCarType.support)
            Text(value, style = InUCarType.support)
        } else Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.Top) {
            Text(label, color = InUCarPalette.secondaryText, style = InUCarType.support, modifier = Modifier.weight(1f))
            Text(value, style = InUCarType.support, modifier = Modifier.weight(2f))
        }
    }
}

/**
 * The edit state is seeded from fields only when the dialog enters composition. Later changes to
 * fields do not reset what the user typed. Closing the dialog removes it from composition, so the
 * next opening reseeds.
 */
@Composable private fun TryOnVehicleCorrection(
    fields: TryOnVehicleFields, dismiss: () -> Unit, confirm: (TryOnVehicleFields) -> Unit,
) {
    var make by rememberSaveable { mutableStateOf(fields.make.orEmpty()) }
    var model by rememberSaveable { mutableStateOf(fields.model.orEmpty()) }
    var generation by rememberSaveable { mutableStateOf(fields.generation.orEmpty()) }
    var body by rememberSaveable { mutableStateOf(fields.bodyStyle) }
    var viewpoint by rememberSaveable { mutableStateOf(fields.viewpoint) }
    // Rebuilt on every recomposition from the raw text passed through normalizeVehicleField, so
    // done always submits the latest edits.
    val current = TryOnVehicleFields(
        normalizeVehicleField(make), normalizeVehicleField(model), normalizeVehicleField(generation), body, viewpoint,
    )
    // Tapping outside or pressing back calls dismiss, which discards the edits.
    Dialog(onDismissRequest = dismiss) {
        InUCarCard(
            Modifier.widthIn(max = InUCarLayout.contentMaxWidth).fillMaxWidth()
                .testTag("vehicle-recognition-correction").verticalScroll(rememberScrollState()),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                Text(
                    stringResource(R.string.tryon_vehicle_correction), Modifier.semantics { heading() },
                    style = InUCarType.title,
                )
                Text(
                    stringResource(R.string.tryon_vehicle_car), Modifier.semantics { heading() },
                    style = InUCarType.heading,
                )
                TryOnVehicleTextField(R.string.tryon_vehicle_make, make) { make = it }
                TryOnVehicleTextField(R.string.tryon_vehicle_model, model) { model = it }
                TryOnVehicleTextField(R.string.tryon_vehicle_generation, generation) { generation = it }
                Text(
                    stringResource(R.string.tryon_vehicle_on_photo), Modifier.semantics { heading() },
                    style = InUCarType.heading,
                )
                // Every enum entry is offered, Unknown included, so the user can clear a body
                // style or viewpoint.
                TryOnMenu(
                    R.string.tryon_vehicle_body, stringResource(body.label),
                    TryOnBodyStyle.entries.map { it to stringResource(it.label) }, onSelected = { body = it },
                )
                TryOnMenu(
                    R.string.tryon_vehicle_viewpoint, stringResource(viewpoint.label),
                    TryOnViewpoint.entries.map { it to stringResource(it.label) }, onSelected = { viewpoint = it },
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs), verticalAlignment = Alignment.Top) {
                    InUCarButton(stringResource(R.string.tryon_cancel), dismiss, Modifier.weight(1f), InUCarButtonStyle.Text)
                    // Done stays disabled until current.hasAnyValue is true, which stops an empty
                    // set of fields from being confirmed.
                    InUCarButton(
                        stringResource(R.string.tryon_vehicle_done), { confirm(current) },
                        Modifier.weight(1f), InUCarButtonStyle.Text, enabled = current.hasAnyValue,
                    )
                }
            }
        }
    }
}

/**
 * Each edit goes through limitVehicleText with a limit of 160 before reaching state. The title is
 * set as the field's description and cleared from the floating label, so it is not announced
 * twice.
 */
@Composable private fun TryOnVehicleTextField(label: Int, value: String, onChange: (String) -> Unit) {
    val title = stringResource(label)
    OutlinedTextField(
        value, { onChange(limitVehicleText(it, 160)) },
        Modifier.fillMaxWidth().semantics(mergeDescendants = false) { contentDescription = title },
        label = { Text(title, Modifier.clearAndSetSemantics {}) }, singleLine = true, textStyle = InUCarType.body,
    )
}

@Composable internal fun TryOnRecommendationPanel(
    vehicle: TryOnVehicleFields, recommendations: List<TryOnVehicleRecommendation>,
) {
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
            Text(stringResource(R.string.tryon_recommend_title), style = InUCarType.heading)
            // Without a display name, the body style label names the vehicle, for example when
            // only the body style was set in the dialog.
            val vehicleName = vehicle.displayName.ifEmpty { stringResource(vehicle.bodyStyle.label) }
            Text(stringResource(R.string.tryon_recommend_vehicle, vehicleName), style = InUCarType.support)
            // Recommendations appear in list order. With an empty list, only the heading, the
            // vehicle line and the closing detail are shown.
            recommendations.forEach { recommendation ->
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                    Text(stringResource(recommendation.title), style = InUCarType.heading)
                    Text(stringResource(recommendation.detail), style = InUCarType.support)
                }
            }
            Text(stringResource(R.string.tryon_recommend_detail), style = InUCarType.support)
        }
    }
}
