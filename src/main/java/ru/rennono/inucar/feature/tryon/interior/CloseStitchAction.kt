package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

/** Callback that closes the stitch panel for [selection]. */
private fun closeStitchAction(
    selection: InteriorConsoleSelection, openStitchFocus: FocusRequester, inputMode: InputModeManager,
    onSelectionChange: (InteriorConsoleSelection) -> Unit, pendingFocus: MutableState<FocusRequester?>,
): () -> Unit = {
    closeStitch(selection, openStitchFocus, inputMode, onSelectionChange, pendingFocus)
}

/** Back from the stitch panel to the zone editor; keyboard focus returns to the stitch entry. */
private fun closeStitch(
    selection: InteriorConsoleSelection, openStitchFocus: FocusRequester, inputMode: InputModeManager,
    onSelectionChange: (InteriorConsoleSelection) -> Unit, pendingFocus: MutableState<FocusRequester?>,
) {
    if (inputMode.inputMode == InputMode.Keyboard) pendingFocus.value = openStitchFocus
    onSelectionChange(selection.edit(selection.zone))
}
