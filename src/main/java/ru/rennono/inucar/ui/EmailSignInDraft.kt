/*
 * Editable email address for one sign-in presentation, held as Compose state, plus focus and
 * keyboard flags.
 */
package ru.rennono.inucar.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class EmailSignInDraft(val presentationId: String, address: String) {
    /**
     * Cursor starts at the end of the initial address.
     */
    var address by mutableStateOf(TextFieldValue(address, TextRange(address.length)))

    var lastFocusedStage: Boolean? = null
    var imeWasVisible = false
}
