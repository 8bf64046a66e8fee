/*
 * Shared Compose pieces for the europrotocol screens: buttons that play a context-click haptic
 * before running their action, a confirm/cancel dialog built from those buttons, a card
 * summarising one driver, and the title string resource for each stage. EuroConfirm uses
 * EuroTextAction, which passes a fixed text style and a default Modifier to EuroButton. Every Int
 * label or title is a string resource id, resolved while the UI is being composed.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun EuroTextAction(
    label: Int,
    enabled: Boolean = true,
    action: () -> Unit
) = EuroButton(
    label,
    InUCarButtonStyle.Text,
    enabled,
    Modifier,
    action
)

@Composable
internal fun EuroButton(
    label: Int,
    style: InUCarButtonStyle,
    enabled: Boolean,
    modifier: Modifier,
    action: () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val text = stringResource(label)
    // The wrapper lambda is rebuilt only when haptic or action changes. A caller that passes a new
    // lambda on each recomposition gets a new wrapper each time. The haptic always fires before
    // the action runs.
    val handle = remember(haptic, action) {
        {
            haptic.performHapticFeedback(
                HapticFeedbackType.ContextClick
            )
            action()
        }
    }

    InUCarButton(
        text = text,
        onClick = handle,
        modifier = modifier,
        style = style,
        enabled = enabled
    )
}

/**
 * dismiss handles both an outside tap or back press and the fixed cancel button, so both paths
 * close the dialog the same way.
 */
@Composable
internal fun EuroConfirm(
    title: Int,
    label: Int,
    dismiss: () -> Unit,
    confirm: () -> Unit
) = AlertDialog(
    onDismissRequest = dismiss,
    confirmButton = {
        EuroTextAction(label, action = confirm)
    },
    dismissButton = {
        EuroTextAction(
            R.string.europrotocol_cancel,
            action = dismiss
        )
    },
    title = {
        Text(text = stringResource(title))
    }
)

@Composable
internal fun EuroDriverSummary(
    driver: EuroDriver,
    title: Int
) {
    InUCarCard(Modifier.fillMaxWidth()) {
        val headingText = stringResource(title)
        // The heading semantics let screen readers announce this text as a heading.
        Text(
            text = headingText,
            modifier = Modifier.semantics { heading() },
            style = InUCarType.heading
        )
        Text(
            driver.driver,
            style = InUCarType.body
        )
        // Empty fields are dropped before joining, so separators never dangle. For example,
        // vehicle "X", plate "" and vin "Y" give "X · Y", and three empty fields give an empty
        // line.
        Text(
            listOf(
                driver.vehicle,
                driver.plate,
                driver.vin
            ).filter(String::isNotEmpty).joinToString(" · "),
            color = InUCarPalette.secondaryText,
            style = InUCarType.support
        )
    }
}

/**
 * Start and Conditions share one title, and B and Guest share the driver B title.
 */
internal val EuroStage.title
    get() = when (this) {
        EuroStage.Start,
        EuroStage.Conditions -> R.string.europrotocol_b_title
        EuroStage.Official -> R.string.europrotocol_official
        EuroStage.Modes -> R.string.europrotocol_modes
        EuroStage.Invite -> R.string.europrotocol_invite
        EuroStage.Location -> R.string.europrotocol_incident
        EuroStage.A -> R.string.europrotocol_driver_a
        EuroStage.B, EuroStage.Guest -> R.string.europrotocol_driver_b
        EuroStage.Sketch -> R.string.europrotocol_sketch
        EuroStage.Photos -> R.string.europrotocol_photos
        EuroStage.Review -> R.string.europrotocol_review
    }
