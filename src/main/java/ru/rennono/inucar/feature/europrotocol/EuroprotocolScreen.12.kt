/*
 * Draws one answer chip for a question and the divider placed between questions. The chip plays a
 * haptic tick before forwarding the click and gives screen readers the question and answer as one
 * description. When selected, it switches to the success colours.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType

/**
 * The caller owns the selection state: the chip only reports taps through onClick and redraws from
 * selected. Enabled goes to both the chip and its border so the disabled styling matches.
 */
@Composable
internal fun EuroAnswerChip(
    question: String,
    @StringRes answerRes: Int,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The string is resolved once so that one value feeds both the visible label and the chip's
    // content description. For example, question "Damage?" with answer "Yes" is announced as
    // "Damage? Yes".
    val answer = stringResource(answerRes)
    val haptic = LocalHapticFeedback.current
    // The haptic tick fires before onClick, so feedback comes even if the handler changes nothing.
    // The size floor keeps the tap target large, and the selected fill and border are the success
    // colour at 22% and 45% alpha.
    FilterChip(
        selected = selected,
        onClick = {
            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
            onClick()
        },
        label = {
            // метка не озвучивается отдельно: описание задано на самом чипе
            Text(text = answer, style = InUCarType.label, modifier = Modifier.clearAndSetSemantics {})
        },
        modifier = Modifier
            .sizeIn(
                minWidth = InUCarLayout.primaryTarget,
                minHeight = InUCarLayout.minimumTarget,
            )
            .semantics { contentDescription = "$question $answer" },
        enabled = enabled,
        shape = CircleShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = InUCarPalette.pressed,
            labelColor = InUCarPalette.secondaryText,
            selectedContainerColor = InUCarPalette.success.copy(alpha = 0.22f),
            selectedLabelColor = InUCarPalette.success,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = enabled,
            selected = selected,
            borderColor = InUCarPalette.border,
            selectedBorderColor = InUCarPalette.success.copy(alpha = 0.45f),
        ),
    )
}

/**
 * Uses the same border colour as the unselected chips' outline.
 */
@Composable
internal fun EuroQuestionDivider() {
    HorizontalDivider(
        color = InUCarPalette.border,
    )
}
