/*
 * Renders a card that summarizes a europrotocol check result. One tint, chosen from the result or
 * overridden by a forced emergency, colours the card background, border and circular badge. A
 * heading and an optional supporting line explain the result. The row is merged into a single
 * accessibility node marked as a polite live region, and the badge is cleared from semantics so
 * that only the text is read.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Takes the result together with two flags; shouldForceEmergency affects only the colour and
 * heading, while hasDisagreement only selects which supporting line is shown.
 */
@Composable
internal fun EuroResultCard(
    result: EuroCheckResult,
    shouldForceEmergency: Boolean,
    hasDisagreement: Boolean,
    modifier: Modifier = Modifier,
) {
    // The emergency branch is checked first, so shouldForceEmergency overrides any result; for
    // example, Ready with the flag set gets the emergency tint instead of success. NeedsPhotos and
    // Police share the warning tint, and Pending falls through to primaryIdle.
    val color = when {
        result == EuroCheckResult.Emergency || shouldForceEmergency -> InUCarPalette.emergency
        result == EuroCheckResult.Ready -> InUCarPalette.success
        result == EuroCheckResult.NeedsPhotos -> InUCarPalette.warning
        result == EuroCheckResult.Police -> InUCarPalette.warning
        else -> InUCarPalette.primaryIdle
    }
    // The force flag is tested before the result, so a forced emergency shows its own heading,
    // distinct from the one for an Emergency result.
    val resultText = when {
        shouldForceEmergency -> R.string.europrotocol_result_force
        result == EuroCheckResult.Emergency -> R.string.europrotocol_result_emergency
        result == EuroCheckResult.Ready -> R.string.europrotocol_result_ready
        result == EuroCheckResult.NeedsPhotos -> R.string.europrotocol_result_photos
        result == EuroCheckResult.Police -> R.string.europrotocol_result_police
        else -> R.string.europrotocol_result_pending
    }
    // The background uses the tint at 13% alpha, so the full-strength border and badge stand out
    // against it.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.13f)),
        border = BorderStroke(1.dp, color),
    ) {
        // Announced politely by accessibility services whenever the result changes.
        Row(
            modifier = Modifier
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
                .padding(InUCarSpacing.l),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                color = color,
                shape = CircleShape,
                contentColor = InUCarPalette.onAccent,
            ) {
                // The badge is decorative; the result text carries the meaning.
                Box(
                    modifier = Modifier
                        .size(InUCarSpacing.xxxl)
                        .clearAndSetSemantics {},
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge follows the result alone and ignores shouldForceEmergency, so a
                    // forced emergency on a Ready result still shows the check mark inside an
                    // emergency-coloured circle.
                    when (result) {
                        EuroCheckResult.Emergency -> Icon(
                            painter = painterResource(android.R.drawable.ic_menu_call),
                            contentDescription = null,
                            modifier = Modifier.size(InUCarSpacing.xl),
                        )
                        EuroCheckResult.Police -> Text("!", style = InUCarType.heading)
                        EuroCheckResult.NeedsPhotos -> Icon(
                            painter = painterResource(android.R.drawable.ic_menu_camera),
                            contentDescription = null,
                            modifier = Modifier.size(InUCarSpacing.xl),
                        )
                        EuroCheckResult.Ready -> Text("✓", style = InUCarType.heading)
                        // Pending draws nothing, leaving an empty tinted circle.
                        EuroCheckResult.Pending -> Unit
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs), horizontalAlignment = Alignment.Start) {
                Text(stringResource(resultText), style = InUCarType.heading)
                // The limit text appears only for Ready and NeedsPhotos. hasDisagreement swaps it
                // for the disagreement variant, and the force flag does not suppress it.
                if (result == EuroCheckResult.Ready || result == EuroCheckResult.NeedsPhotos) {
                    EuroSupportingText(
                        if (hasDisagreement) R.string.europrotocol_limit_disagree
                        else R.string.europrotocol_b_limit_with_photo,
                    )
                }
            }
        }
    }
}
