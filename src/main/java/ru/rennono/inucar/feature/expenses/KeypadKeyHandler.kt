package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

/**
 * Hardware keypad entry for the amount, active only when [keypadInput]
 * is set. A digit key is entered into the current field and Backspace or
 * Delete erases from it; any other key, a key with Alt, Ctrl or Meta held,
 * or a non key-down event is not consumed.
 */
internal class KeypadKeyHandler(
    private val keypadInput: Boolean,
    private val draft: MutableState<QuickExpense>,
    private val field: MutableState<EntryField>,
) : (KeyEvent) -> Boolean {
    /**
     * Implements the function type, so an instance can be passed directly as a key event handler.
     */
    override fun invoke(event: KeyEvent): Boolean =
        handleKeypadKeyEvent(event)

    private fun handleKeypadKeyEvent(event: KeyEvent): Boolean {
        if (!keypadInput) return false
        // Only key-down is handled, so each press enters one digit, not a second on key-up.
        if (event.type != KeyEventType.KeyDown) return false
        // Chorded keys are left unconsumed for shortcuts.
        if (event.isAltPressed || event.isCtrlPressed || event.isMetaPressed) return false
        val c = event.utf16CodePoint.toChar()
        return when {
            // Erase keys are matched by key, not by character.
            event.key == Key.Backspace || event.key == Key.Delete -> {
                draft.value = draft.value.erase(field.value)
                true
            }
            // Only ASCII digits are entered.
            c in '0'..'9' -> {
                draft.value = draft.value.digit(field.value, c)
                true
            }
            else -> false
        }
    }
}
