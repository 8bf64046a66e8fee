package ru.rennono.inucar.feature.handbook

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

/**
 * Requests focus on the guide index when a restore is pending and keyboard input mode is
 * active; the pending flag is cleared either way.
 */
fun restoreGuideIndexFocus(
    inputMode: InputModeManager,
    focusRequester: FocusRequester,
    restoreDocumentsFocus: MutableState<Boolean>,
) {
    if (restoreDocumentsFocus.value && inputMode.inputMode == InputMode.Keyboard) {
        focusRequester.requestFocus()
    }
    // Cleared even without keyboard mode, so a pending restore never fires later when the input
    // mode switches.
    restoreDocumentsFocus.value = false
}
