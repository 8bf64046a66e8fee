/*
 * Renders two Compose pieces of a vehicle check flow: a modal consent sheet shown before a check
 * runs, and a card listing finished check records. The sheet keeps no state of its own beyond the
 * sheet state; its caller drives it through flags and learns the outcome only through the accept
 * and close callbacks. The history card keeps only records marked ready and builds a title and a
 * detail line for each. Depending on showsTarget, tapping a row either opens its report or removes
 * it, both by job id.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VehicleCheckConsentSheet(
    busy: Boolean,
    canAccept: Boolean,
    failed: Boolean,
    offline: Boolean,
    onAccept: () -> Unit,
    onClose: () -> Unit,
) {
    // The sheet state is remembered once, so its confirmValueChange lambda is created only on the
    // first composition; reading busy through this updated state lets it see the current value
    // instead of the one from that first pass.
    val busyState by rememberUpdatedState(busy)
    // The sheet cannot be swiped away while a request is running.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> value != SheetValue.Hidden || !busyState },
    )
    // Swiping is vetoed by confirmValueChange above, but a scrim tap or back press arrives here,
    // so busy is checked again to keep the sheet open during a request.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onClose() },
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
        ) {
            Text(
                stringResource(R.string.garage_consent_title),
                style = InUCarType.title,
                modifier = Modifier.semantics { heading() },
            )
            Text(stringResource(R.string.garage_consent_identifiers), style = InUCarType.support)
            Text(stringResource(R.string.garage_consent_openai), style = InUCarType.support)
            Text(stringResource(R.string.garage_consent_storage), style = InUCarType.support)
            // Offline wins over failed: if both flags are true only the offline state is shown,
            // and if neither is true nothing is drawn here.
            when {
                offline -> InUCarState(InUCarStateKind.Offline, stringResource(R.string.volna2_dossier_offline), message = stringResource(R.string.volna2_dossier_offline_retry))
                failed -> InUCarState(InUCarStateKind.Error, stringResource(R.string.garage_consent_failed))
            }
            // The loading indicator is independent of the branch above, so it can appear together
            // with an offline or error state.
            if (busy) InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_check_loading))
            // Accept is enabled only by canAccept and does not look at busy, so the caller must
            // clear canAccept while a request runs. Decline is disabled while busy, matching the
            // dismissal rules.
            InUCarButton(stringResource(R.string.garage_consent_accept), onAccept, modifier = Modifier.fillMaxWidth().testTag("vehicle-check-consent-accept"), enabled = canAccept)
            InUCarButton(stringResource(R.string.garage_consent_decline), onClose, modifier = Modifier.fillMaxWidth(), style = InUCarButtonStyle.Text, enabled = !busy)
        }
    }
}

@Composable
fun VehicleCheckHistory(records: List<CheckRecord>, showsTarget: Boolean, onOpenReport: (String) -> Unit, onRemove: ((String) -> Unit)? = null) {
    val ready = records.filter { it.ready }
    // With no ready records the function returns before drawing, so an empty or all-pending list
    // shows no card at all.
    if (ready.isEmpty()) return
    val feedback = LocalHapticFeedback.current
    InUCarCard(modifier = Modifier.fillMaxWidth().testTag("inucar-vehicle-check-history")) {
        Text(
            stringResource(R.string.garage_checks_history),
            style = InUCarType.subtitle.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier.semantics { heading() },
        )
        ready.forEachIndexed { index, record ->
            if (index > 0) HorizontalDivider()
            // VIN takes precedence over plate; the fallback string is used only when both are
            // null.
            val target = record.target.vin ?: record.target.plate ?: stringResource(R.string.garage_check_no_identifier)
            // Keeps the plate for the detail line only when it is non-blank and not already shown
            // as the title. With no VIN and plate "A123", the title is "A123" and the plate
            // becomes empty; with a VIN present, "A123" leads the details.
            val plate = record.target.plate?.takeIf { it.isNotBlank() }?.let { if (it == target) "" else it }.orEmpty()
            // Absent parts are dropped, so with only a body type "sedan" and status "pending" the
            // line is "sedan · Pending", the status getting its first character uppercased.
            val details = listOfNotNull(
                plate.takeIf { it.isNotEmpty() },
                record.modelYear?.let { stringResource(R.string.garage_check_model_year, it) },
                record.bodyType,
                record.vtsStatus?.let { text -> text.replaceFirstChar { it.uppercase() } },
            ).joinToString(" · ")
            // The number is the 1-based position among ready records only, so skipped records do
            // not leave gaps.
            val number = stringResource(R.string.vwc_report_date, index + 1)
            val openLabel = stringResource(R.string.a11y_open, number)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (showsTarget) {
                            // The open action gets button semantics and a spoken label built from
                            // the number, because the row's visible texts alone do not describe
                            // the action.
                            Modifier
                                .clickable { feedback.performHapticFeedback(HapticFeedbackType.LongPress); onOpenReport(record.jobId) }
                                .semantics { contentDescription = openLabel; role = Role.Button }
                        } else {
                            Modifier
                        },
                    )
                    .then(
                        if (onRemove != null && !showsTarget) {
                            // Removal is attached only when the row does not open reports, so the
                            // two click handlers never sit on the same row.
                            Modifier.clickable { feedback.performHapticFeedback(HapticFeedbackType.LongPress); onRemove(record.jobId) }
                        } else {
                            Modifier
                        },
                    )
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        number,
                        style = InUCarType.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        target,
                        style = InUCarType.body.copy(fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (details.isNotEmpty()) Text(
                        details,
                        style = InUCarType.support,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The chevron has no description of its own because the row's semantics already
                // carry the open label.
                if (showsTarget) Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp))
            }
        }
    }
}
