/*
 * Draws one year choice in a lazy list as a text button that passes its year to save.
 */
package ru.rennono.inucar.feature.garage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

@Composable
private fun YearItemContent8(
    scope: LazyItemScope,
    index: Int,
    items: List<Int>,
    saving: MutableState<Boolean>,
    save: (Int) -> Unit,
) {
    // The index must lie within items, or the lookup throws.
    val year = items[index]
    // The button is disabled while a save runs, so a second year cannot be sent until saving is
    // reset.
    InUCarButton(
        text = "$year",
        onClick = { save(year) },
        style = InUCarButtonStyle.Text,
        enabled = !saving.value,
    )
}
