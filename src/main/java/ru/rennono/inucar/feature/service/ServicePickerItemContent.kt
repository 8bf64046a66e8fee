/*
 * Renders the row at one index of a lazy list by reading its value-text pair from items and
 * showing the text in a full-width TextButton, with a click handler built from onSelect and the
 * shared openState.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class ServicePickerItemContent(
    private val items: List<Pair<Int?, String>>,
    private val onSelect: (Int?) -> Unit,
    private val openState: MutableState<Boolean>,
) {
    // Selecting an option reports it and closes the picker.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val (value, text) = items[index]
            // Keyed on onSelect and value, so recompositions reuse the same click lambda until
            // either of them changes.
            val onClick = remember(onSelect, value) { { onSelect(value); openState.value = false } }
            TextButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("$text", modifier = Modifier.fillMaxWidth()) }
        }
    }
}
