package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputModeManager

/** Callback that closes the stitch panel for [selection]. */
private fun closeStitchAction(
    selection: InteriorConsoleSelection, openStitchFocus: FocusRequester, inputMode: InputModeManager,
    onSelectionChange: (InteriorConsoleSelection) -> Unit, pendingFocus: MutableState<FocusRequester?>,
): () -> Unit = {
    closeStitch(selection, openStitchFocus, inputMode, onSelectionChange, pendingFocus)
}
