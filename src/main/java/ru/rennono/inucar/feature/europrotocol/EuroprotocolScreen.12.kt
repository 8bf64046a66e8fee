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
 * One answer option for a question. Screen readers hear the question and the answer together, so a
 * lone "yes" or "no" still has context.
 */
@Composable
internal fun EuroAnswerChip(
    question: String,
    @StringRes answerRes: Int,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val answer = stringResource(answerRes)
    val haptic = LocalHapticFeedback.current
    // The haptic tick plays before the caller's onClick runs. FilterChip does not call onClick
    // while disabled, so a disabled chip gives no tick.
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

@Composable
internal fun EuroQuestionDivider() {
    HorizontalDivider(
        color = InUCarPalette.border,
    )
}

/**
 * Shows the verdict card for a finished check. It draws nothing while the result is Pending.
 */
@Composable
private fun EuroResultCard(
    result: EuroCheckResult,
    disagrees: Boolean,
) {
    // ожидающий результат не рисуется
    val callHelpRes = when (result) {
        EuroCheckResult.Emergency -> R.string.europrotocol_call_help
        EuroCheckResult.NeedsPhotos -> R.string.europrotocol_b_needs_photos
        EuroCheckResult.Ready -> R.string.europrotocol_b_can_file
        EuroCheckResult.Police -> R.string.europrotocol_police
        // Leaves the composable before any Surface is emitted, so Pending takes no space in the
        // layout.
        EuroCheckResult.Pending -> return
    }
    // Only Emergency and Ready get their own accent. NeedsPhotos and Police both use warning.
    val danger = when (result) {
        EuroCheckResult.Emergency -> InUCarPalette.danger
        EuroCheckResult.Ready -> InUCarPalette.success
        else -> InUCarPalette.warning
    }
    // The 12% accent tint is composited onto elevated, so the card keeps the elevated base under
    // the tint.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = danger.copy(alpha = 0.12f).compositeOver(InUCarPalette.elevated),
        contentColor = InUCarPalette.primaryText,
        border = BorderStroke(Dp.Hairline, danger.copy(alpha = 0.45f)),
    ) {
        euroResultCardLambda1(danger, result, callHelpRes, disagrees)
    }
}
