/*
 * Renders saved vehicle checks from a list of CheckRecord, keeping the list's order, and reports
 * user actions back only through the jobId strings given to the two callbacks. Both callbacks come
 * from the caller: onOpen is always wired, while a null onDelete turns deletion off for every row.
 * showVin likewise applies to the whole list, not to single records.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Draws the saved vehicle check history card content: a heading, then one tappable row per saved
// check with its title, date, optional VIN or plate, a chevron and an optional delete button.
@Composable
private fun ColumnScope.vehicleCheckHistoryContent(
    list: List<CheckRecord>,
    feedback: HapticFeedback,
    onOpen: (String) -> Unit,
    onDelete: ((String) -> Unit)?,
    showVin: Boolean,
) {
    // Spacing of s sits between the heading, each record row and each delete button, since all are
    // direct children of this Column.
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        Text(
            stringResource(R.string.garage_check_history),
            style = InUCarType.heading,
            modifier = Modifier.semantics { heading() },
        )
        // With an empty list only the heading is drawn. Each record's jobId keys its test tag, its
        // open action and its delete action.
        list.forEach { record ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag("inucar-vehicle-check-saved-${record.jobId}")
                        .clickable(role = Role.Button) {
                            /**
                             * Haptic feedback runs first, then onOpen gets the jobId; the delete
                             * button below gives no haptic feedback.
                             */
                            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                            onOpen(record.jobId)
                        }
                        .heightIn(min = InUCarLayout.minimumTarget)
                        .padding(vertical = InUCarSpacing.xs),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the text take all width the chevron does not need, so the
                // chevron stays at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(record.purpose.title()), style = InUCarType.heading)
                    Text(
                        checkedLabel(record.finishedAt),
                        style = InUCarType.label,
                        color = InUCarPalette.secondaryText,
                    )
                    // With VIN "ABCD123456789WXYZ" the line reads "ABCD ···· ···· WXYZ"; a VIN
                    // shorter than four characters appears whole on both sides. If VIN and plate
                    // are both null, no line is drawn.
                    if (showVin) {
                        // Masked VIN when known, otherwise the plate
                        (
                            record.target.vin
                                ?.let { vin ->
                                    "${vin.take(4)} ···· ···· ${vin.takeLast(4)}"
                                } ?: record.target.plate
                        )?.let {
                            Text(it, style = InUCarType.dataSmall, color = InUCarPalette.secondaryText)
                        }
                    }
                }
                // With a null contentDescription the chevron adds no accessibility text; the texts
                // beside it describe the row.
                Icon(
                    painter = painterResource(R.drawable.handbook_chevron),
                    contentDescription = null,
                    tint = InUCarPalette.gold,
                )
            }
            // The button is a sibling placed under its row, outside the row's clickable area, so
            // tapping it does not open the record.
            onDelete?.let {
                // Here it is the non-null onDelete, called with this record's jobId.
                InUCarButton(
                    stringResource(R.string.delete),
                    onClick = { it(record.jobId) },
                    style = InUCarButtonStyle.Text,
                )
            }
        }
    }
}
