/*
 * Lays out one tappable service history row and picks the title for a numbered visit. A tap opens
 * the entry. A long press or an accessibility action removes it, and the long press goes through a
 * dropdown menu first. Titles come from a string array by position, with a formatted string as the
 * fallback.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing

@Composable
internal fun ServiceHistoryRow(
    onOpen: () -> Unit,
    onRemove: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Tracks whether the long-press menu is open; it lives only while this row stays in
    // composition.
    var menuExpanded by remember { mutableStateOf(false) }
    // Resolved once so the accessibility action and the menu item show the same label.
    val removeVisit = stringResource(R.string.service_remove_visit)
    // Resetting on pause means an open menu is already closed when the screen resumes.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { menuExpanded = false }

    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = onOpen,
                    onLongClick = { menuExpanded = true },
                    role = Role.Button,
                )
                .semantics {
                    // Exposes the remove action to accessibility services.
                    customActions = listOf(
                        CustomAccessibilityAction(removeVisit) {
                            // Removes right away, skipping the dropdown that sighted users go
                            // through.
                            onRemove()
                            // Returning true tells the accessibility service that the action was
                            // handled.
                            true
                        },
                    )
                }
                .heightIn(min = InUCarLayout.minimumTarget)
                .padding(vertical = InUCarSpacing.s),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        ) {
            // Caller content is stacked with xs spacing, inside a row at least the minimum touch
            // target tall.
            content()
        }

        // Sits in the same Box as the column, so the menu is anchored to the row; an outside tap
        // or back closes it.
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            // The menu is closed before onRemove runs, so it does not stay open after the removal.
            DropdownMenuItem(
                text = { Text(removeVisit, color = InUCarPalette.danger) },
                onClick = {
                    menuExpanded = false
                    onRemove()
                },
            )
        }
    }
}

/**
 * Title for the visit with the given 1-based number. Numbers outside the
 * string array's range fall back to the generic numbered format.
 */
@Composable
internal fun visitTitle(number: Int): String {
    val numbered = stringArrayResource(R.array.service_numbered_to)
    // For example, number 1 reads index 0; number 0 gives index -1, and a number past the array's
    // end also falls back to the format with that number.
    return numbered.getOrNull(number - 1)
        ?: stringResource(R.string.service_nth_to, number)
}
