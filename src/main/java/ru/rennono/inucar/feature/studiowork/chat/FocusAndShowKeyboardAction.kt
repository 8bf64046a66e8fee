/*
 * Moves focus to the requester's target, then asks the keyboard to appear. When the controller is
 * null, only focus moves.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

private class FocusAndShowKeyboardAction(
    private val focus: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
) : () -> Unit {

    override operator fun invoke() {
        focus.requestFocus()
        keyboard?.show()
    }
}
