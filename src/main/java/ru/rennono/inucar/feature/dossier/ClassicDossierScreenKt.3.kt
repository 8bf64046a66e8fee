/*
 * Draws a summary card for a classic check, made of a title, one detail line, a wrapping row of
 * count badges and an optional check time. ClassicSummaryCard reads a ClassicSummary and calls
 * classicStatusColor to pick each badge's tint, then draws each badge with ClassicStatusBadge. The
 * title turns to the warning colour as soon as the summary has any findings.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.time.Instant
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun ClassicSummaryCard(summary: ClassicSummary) {
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        ) {
            Text(
                text = stringResource(summary.title),
                modifier = Modifier.semantics { heading() },
                color = if (summary.findings.isEmpty()) InUCarPalette.primaryText else InUCarPalette.warning,
                style = InUCarType.title,
            )
            // Findings take priority: their section names are joined with " · ". getValue throws
            // if a finding id has no entry in classicSections. With no findings, the idle title
            // gets a fixed "none answered" line, and any other title shows answered out of total.
            if (summary.findings.isNotEmpty()) {
                Text(summary.findings.map { id -> stringResource(classicSections.getValue(id)) }.joinToString(" · "))
            } else if (summary.title == R.string.garage_classic_idle) {
                Text(stringResource(R.string.garage_classic_none_answered))
            } else {
                Text(stringResource(R.string.garage_classic_answered, summary.answered, summary.total))
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            ) {
                // The answered badge appears only for a positive count and is always tinted with
                // the success colour.
                if (summary.answered > 0) {
                    ClassicStatusBadge(
                        stringResource(R.string.garage_classic_count_answered, summary.answered),
                        InUCarPalette.success,
                    )
                }
                // Badges follow this fixed order, and one appears only if counts holds that status
                // as a key, so a stored zero still shows a badge. Busy, Empty and Findings never
                // get a badge here.
                listOf(
                    ClassicStatus.Awaiting to R.string.garage_classic_count_awaiting,
                    ClassicStatus.Limit to R.string.garage_classic_count_limited,
                    ClassicStatus.Silent to R.string.garage_classic_count_silent,
                    ClassicStatus.Idle to R.string.garage_classic_count_idle,
                    ClassicStatus.NotCovered to R.string.garage_classic_count_not_covered,
                ).forEach { (status, labelRes) ->
                    summary.counts[status]?.let { count ->
                        ClassicStatusBadge(
                            label = stringResource(labelRes, count),
                            color = classicStatusColor(status),
                        )
                    }
                }
            }
            // The line is left out when checkedAt is null; otherwise the value's text form goes to
            // dossierCheckedLabel.
            summary.checkedAt?.let { value ->
                Text(
                    text = dossierCheckedLabel(value.toString()),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.label,
                )
            }
        }
    }
}

/**
 * This when has no else branch, so any new ClassicStatus needs its own branch here before the code
 * compiles.
 */
internal fun classicStatusColor(status: ClassicStatus): androidx.compose.ui.graphics.Color = when (status) {
    ClassicStatus.Awaiting,
    ClassicStatus.Busy,
    -> InUCarPalette.goldLight
    ClassicStatus.Empty -> InUCarPalette.success
    ClassicStatus.Findings -> InUCarPalette.primaryText
    ClassicStatus.Idle,
    ClassicStatus.NotCovered,
    -> InUCarPalette.secondaryText
    ClassicStatus.Limit,
    ClassicStatus.Silent,
    -> InUCarPalette.warning
}

@Composable
internal fun ClassicStatusBadge(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The badge background always uses the pressed colour. The status colour comes in only as
    // contentColor, which tints the label because the Text sets no colour of its own.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(InUCarRadius.small),
        color = InUCarPalette.pressed,
        contentColor = color,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs),
            style = InUCarType.label,
        )
    }
}
