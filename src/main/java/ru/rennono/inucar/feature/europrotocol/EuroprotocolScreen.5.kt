/*
 * Two Compose helpers for the europrotocol screens: a scrollable alert dialog whose only button
 * dismisses it, and an effect that moves keyboard focus back to a field on request. The focus
 * helper requests focus only in keyboard input mode, but reports completion either way so the
 * caller can clear its flag.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun EuroImportDialog(@StringRes title: Int, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // The cancel button and an outside dismissal both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { EuroTextAction(R.string.europrotocol_cancel, false, onDismiss) },
        title = { Text(stringResource(title), style = InUCarType.title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) { content() }
        },
    )
}

@Composable
internal fun EuroRestoreKeyboardFocus(
    focusRequester: FocusRequester,
    shouldRequestFocus: Boolean,
    onRestored: () -> Unit,
) {
    val inputModeManager = LocalInputModeManager.current
    // Keyed on the flag, so the effect restarts each time it flips, cancelling any pending frame
    // wait.
    LaunchedEffect(shouldRequestFocus) {
        if (shouldRequestFocus) {
            if (inputModeManager.inputMode == InputMode.Keyboard) {
                // Wait one frame so the target is laid out before requesting focus.
                withFrameNanos { }
                focusRequester.requestFocus()
            }
            // Runs even in touch mode, so the caller can reset the flag and a later request can
            // run again.
            onRestored()
        }
    }
}
