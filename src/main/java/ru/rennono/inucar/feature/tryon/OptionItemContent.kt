/*
 * Renders one catalog option as a grid CatalogCard by its index. The card shows as selected when
 * the option's id is in chosen, and its select action is a remembered OptionSelectAction.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class OptionItemContent(
    private val items: List<CatalogOption>,
    private val chosen: List<String>,
    private val onLook: (TryOnLook) -> Unit,
    private val look: TryOnLook,
    private val undoState: MutableState<TryOnLook?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val option = items[index]
        CatalogCard(
            title = option.labelRu,
            blurb = option.styleNote,
            artModel = option.art,
            swatchHexes = listOfNotNull(option.hex),
            selected = option.id in chosen,
            onSelect = remember(onLook, look, option) { OptionSelectAction(onLook, look, option, undoState) },
        )
    }
}
