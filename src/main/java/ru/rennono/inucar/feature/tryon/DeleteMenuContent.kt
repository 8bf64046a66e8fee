/*
 * Renders one Delete entry for a dropdown menu, which hands this item to the shared pending-delete
 * state.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R

private class DeleteMenuContent(
    private val pendingDelete: MutableState<TryOnGarageItem?>,
    private val item: TryOnGarageItem,
    private val menuOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The click lambda is remembered with pendingDelete and item as keys, so it is rebuilt
        // only when either changes; menuOpen is not a key.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.delete)) },
            // Closes the menu and asks for delete confirmation of this item.
            onClick = remember(pendingDelete, item) {
                {
                    menuOpen.value = false
                    // Writes the same pending-delete state that DeleteSemantics sets, so both
                    // paths lead to one handler.
                    pendingDelete.value = item
                }
            },
        )
    }
}
