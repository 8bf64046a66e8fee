/*
 * Draws one catalog option card for each grid index and wires its tap to
 * TryOnConfiguratorOptionAction14. The card reads the option at index i and is marked selected
 * when that option's id is in chosen. The tap action receives the shared look, category and undo
 * states along with the full option list.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class TryOnGridItemContent14(
    private val items: List<CatalogOption>,
    private val chosen: List<String>,
    private val onLook: (TryOnLook) -> Unit,
    private val category: MutableState<String>,
    private val look: TryOnLook,
    private val allOptions: List<CatalogOption>,
    private val undo: MutableState<TryOnLook?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val option = items[i]
        // Absent colours are dropped from swatches: with hex set and hex2 null the card gets one
        // swatch, and with both null it gets none.
        CatalogCard(
            labelRu = option.labelRu,
            note = option.styleNote,
            art = option.art,
            swatches = listOfNotNull(option.hex, option.hex2),
            selected = option.id in chosen,
            onClick = remember(onLook, category, look, option, allOptions) {
                // The action is rebuilt only when one of the remember keys changes; undo is not a
                // key, so the action keeps the undo state it captured when the keys last changed.
                TryOnConfiguratorOptionAction14(
                    onLook = onLook,
                    look = look,
                    option = option,
                    allOptions = allOptions,
                    category = category,
                    undo = undo,
                )
            },
        )
    }
}
