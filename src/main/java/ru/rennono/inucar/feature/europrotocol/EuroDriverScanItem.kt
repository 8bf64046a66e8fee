/*
 * Shows one scanned text value as a button in a lazy list, with a dropdown menu for deciding where
 * that value goes. A single nullable index state decides which item's menu is open. Tapping the
 * button records this item's index, and dismissing the menu clears it. The menu entries send the
 * chosen field, along with this item's text, to apply.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

@Composable
private fun LazyItemScope.EuroDriverScanItem(
    index: Int,
    items: List<String>,
    haptics: HapticFeedback,
    expandedIndex: MutableState<Int?>,
    apply: (EuroScanField, String) -> Unit
) {
    val value = items[index]

    Box(modifier = Modifier.fillMaxWidth()) {
        // Remembered on haptics and index, so recompositions keep passing the same click lambda to
        // the button while those two are unchanged.
        val onSelect = remember(haptics, index) {
            {
                haptics.performImportantFeedback()
                expandedIndex.value = index
            }
        }

        InUCarButton(
            text = value,
            onClick = onSelect,
            style = InUCarButtonStyle.Text
        )

        // The menu is open only when the shared index equals this item's index. For example, with
        // state 3 only item 3 opens, so passing one state to several items keeps at most one menu
        // open.
        val isExpanded = expandedIndex.value == index

        DropdownMenu(
            expanded = isExpanded,
            onDismissRequest = remember {
                {
                    // Setting the state to null matches no index, so every menu using this state
                    // closes.
                    expandedIndex.value = null
                }
            }
        ) {
            // Whatever field the menu entries pick is paired with this item's text value before it
            // reaches apply.
            assignRuleItems(
                expanded = expandedIndex,
                haptics = haptics,
                applySelection = { target ->
                    apply(target, value)
                }
            )
        }
    }
}
