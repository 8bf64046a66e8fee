/*
 * Shared Compose building blocks for the europrotocol screens: a lock-aware navigation icon,
 * heading and supporting text, loading and storage-error states, a retry action, feedback messages
 * and an action button. Each takes string resource ids and resolves them with stringResource
 * during composition. EuroFeedback turns a message id into a state kind, or into plain text if the
 * id is not listed. Both EuroAction overloads end in EuroButton, with primary choosing the button
 * style.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.annotation.StringRes
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// Leading navigation icon of the pane; disabled while the pane is locked.
@Composable
private fun euroPaneNavIcon(
    isBack: Boolean,
    locked: Boolean,
    onClick: () -> Unit,
) {
    IconButton(enabled = !locked, onClick = onClick) {
        // The same back drawable is used in both modes; only the spoken description changes, back
        // when isBack is true and close otherwise.
        Icon(
            painterResource(R.drawable.handbook_back),
            contentDescription = stringResource(
                if (isBack) R.string.europrotocol_back else R.string.europrotocol_close,
            ),
        )
    }
}

@Composable
internal fun EuroTitle(@StringRes title: Int, bold: Boolean = false) {
    Text(
        stringResource(title),
        modifier = Modifier.semantics { heading() },
        style = if (bold) InUCarType.display.copy(fontWeight = FontWeight.Bold)
        else InUCarType.display,
    )
}

@Composable
internal fun EuroSupportingText(@StringRes label: Int) {
    Text(
        stringResource(label),
        color = InUCarPalette.secondaryText,
        style = InUCarType.support,
    )
}

@Composable
internal fun EuroLoading() {
    InUCarState(
        InUCarStateKind.Loading,
        stringResource(R.string.europrotocol_b_loading),
    )
}

@Composable
internal fun EuroVehicleLoadError(retry: () -> Unit) {
    InUCarState(
        InUCarStateKind.Error,
        stringResource(R.string.error_storage),
        action = euroRetry(retry),
    )
}

/**
 * This is composable only because stringResource must be read during composition, so callers build
 * the action inside a composable.
 */
@Composable
internal fun euroRetry(action: () -> Unit): InUCarStateAction =
    InUCarStateAction(stringResource(R.string.europrotocol_retry), action)

@Composable
internal fun EuroFeedback(@StringRes label: Int, retry: InUCarStateAction? = null) {
    // The kind depends on the resource id: for example, europrotocol_invite_offline gives Offline,
    // either wait id gives Empty, each listed failure id gives Error, and any other id gives null.
    val kind = when (label) {
        R.string.europrotocol_invite_offline -> InUCarStateKind.Offline
        R.string.europrotocol_invite_a_wait,
        R.string.europrotocol_invite_b_wait,
        -> InUCarStateKind.Empty
        R.string.europrotocol_invite_invalid,
        R.string.europrotocol_invite_expired,
        R.string.europrotocol_invite_guest_expired,
        R.string.europrotocol_invite_limited,
        R.string.europrotocol_open_error,
        R.string.europrotocol_save_error,
        R.string.europrotocol_file_error,
        R.string.europrotocol_locked,
        R.string.europrotocol_camera_unavailable,
        R.string.europrotocol_close_session_first,
        R.string.europrotocol_import_read_error,
        -> InUCarStateKind.Error
        else -> null
    }
    val value = stringResource(label)
    // An unlisted id falls back to plain text that screen readers announce politely, and retry is
    // dropped in this branch.
    if (kind == null) {
        Text(
            value,
            style = InUCarType.support,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    } else {
        InUCarState(
            kind,
            value,
            action = retry,
        )
    }
}

/**
 * This overload fills in Modifier as the modifier and delegates to the internal overload.
 */
@Composable
fun EuroAction(
    @StringRes label: Int,
    enabled: Boolean = true,
    primary: Boolean = true,
    action: () -> Unit,
) = EuroAction(label, enabled, primary, Modifier, action)

@Composable
internal fun EuroAction(
    @StringRes label: Int,
    enabled: Boolean,
    primary: Boolean,
    modifier: Modifier,
    action: () -> Unit,
) {
    EuroButton(
        label,
        if (primary) InUCarButtonStyle.Primary else InUCarButtonStyle.Secondary,
        enabled,
        modifier,
        action,
    )
}
