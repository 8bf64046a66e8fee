/*
 * Shows a card listing detailing care rules, each of which the user can expand. detailingCareRules
 * picks the DetailingCare entries for the given detail kinds. DetailingCareCard draws one tappable
 * row per picked rule. A remembered set holds the rules that are open: tapping a row adds or
 * removes its rule, turns its chevron, and shows or hides the rule's warning and points under the
 * row.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/** Care rules matching the given detail kinds; film and ceramic when no kinds are known. */
internal fun detailingCareRules(kinds: List<DetailKind>): List<DetailingCare> {
    if (kinds.isEmpty()) return listOf(DetailingCare.Film, DetailingCare.Ceramic)
    // Filtering entries rather than kinds keeps the declaration order of DetailingCare.entries and
    // lists each rule at most once, even when several kinds match it.
    return DetailingCare.entries.filter { care -> kinds.any { kind -> care.kinds.contains(kind) } }
}

@Composable
internal fun DetailingCareCard(kinds: List<DetailKind>) {
    // Each toggle assigns a new set instead of changing the old one, so the state write triggers
    // recomposition. The remember has no key, so an open rule stays in the set even after kinds
    // changes and it is no longer listed.
    var expanded by remember { mutableStateOf(emptySet<DetailingCare>()) }
    val rules = detailingCareRules(kinds)
    val haptics = LocalHapticFeedback.current
    ServiceCard(R.string.service_detail_care) {
        // The count is passed twice: first to choose the plural form, then as the format argument.
        ServiceNote(pluralStringResource(R.plurals.service_care_rule_count, rules.size, rules.size))
        rules.forEachIndexed { index, care ->
            if (index > 0) HorizontalDivider()
            // The click lambda uses this value, which was read when the row was composed.
            val isExpanded = expanded.contains(care)
            val title = stringResource(care.title)
            val points = stringArrayResource(care.points)
            val pointCount = pluralStringResource(R.plurals.service_care_point_count, points.size, points.size)
            val expandLabel = stringResource(R.string.service_care_expand)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = InUCarLayout.minimumTarget)
                    .clickable(onClickLabel = expandLabel, role = Role.Button) {
                        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        // Toggles this rule. For example, with {Film} open, tapping Film gives {}
                        // and tapping Ceramic gives {Film, Ceramic}, so several rules can be open
                        // at once.
                        expanded = if (isExpanded) expanded - care else expanded + care
                    }
                    .semantics { selected = isExpanded }
                    .padding(vertical = InUCarSpacing.m),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This icon is decorative, so its null description keeps it out of the
                // accessibility tree.
                Icon(
                    painter = painterResource(care.icon),
                    contentDescription = null,
                    modifier = Modifier.size(InUCarSpacing.xl),
                    tint = InUCarPalette.gold,
                )
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(1f)
                        .clearAndSetSemantics { contentDescription = "$title. $pointCount" },
                    style = InUCarType.heading,
                )
                // The chevron turns 90 degrees while its rule is open and points back at 0 degrees
                // when closed.
                Icon(
                    painter = painterResource(R.drawable.handbook_chevron),
                    contentDescription = null,
                    modifier = Modifier
                        .size(InUCarSpacing.l)
                        .rotate(if (isExpanded) 90f else 0f),
                    tint = InUCarPalette.gold,
                )
            }
            // When the rule is closed, the details leave composition entirely rather than being
            // hidden.
            if (isExpanded) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    Text(
                        text = stringResource(care.warning),
                        color = InUCarPalette.gold,
                        style = InUCarType.support,
                    )
                    // Each element of the rule's string array becomes its own note, in resource
                    // order.
                    points.forEach { point -> ServiceNote(point) }
                }
            }
        }
    }
}
