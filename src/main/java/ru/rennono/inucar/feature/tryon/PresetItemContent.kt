/*
 * Renders one look preset as a grid CatalogCard by its index. The card has no swatches, and its
 * art path is built from the preset id. It shows as selected when the preset's whole selection
 * equals the current look.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PresetItemContent(
    private val items: List<LookPreset>,
    private val look: TryOnLook,
    private val onLook: (TryOnLook) -> Unit,
    private val undoState: MutableState<TryOnLook?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val preset = items[index]
        CatalogCard(
            title = preset.labelRu,
            blurb = preset.descriptionRu,
            artModel = "LookArt/${preset.id}.webp",
            swatchHexes = emptyList(),
            selected = preset.selection == look,
            onSelect = remember(onLook, preset, look) { PresetSelectAction(onLook, preset, undoState, look) },
        )
    }
}
