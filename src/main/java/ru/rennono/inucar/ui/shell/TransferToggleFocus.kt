package ru.rennono.inucar.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** Moves focus to the sidebar toggle if a transfer was requested, then clears the request. */
internal suspend fun transferToggleFocus(
    showSidebar: Boolean,
    toggleFocus: FocusRequester,
    transferToggleFocus: MutableState<Boolean>
) {
    if (transferToggleFocus.value && showSidebar) toggleFocus.requestFocus()
    // The request is cleared even when no sidebar is shown, so a stale request cannot pull focus
    // later.
    transferToggleFocus.value = false
}
