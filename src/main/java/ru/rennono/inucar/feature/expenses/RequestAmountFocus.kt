package ru.rennono.inucar.feature.expenses

import androidx.compose.ui.focus.FocusRequester

/**
 * Focuses the amount field when the sheet opens, so keypad input goes
 * to the amount straight away.
 */
internal suspend fun requestAmountFocus(amountFocus: FocusRequester) {
    // Call after the focused field is composed, or the unattached requester throws.
    amountFocus.requestFocus()
}
