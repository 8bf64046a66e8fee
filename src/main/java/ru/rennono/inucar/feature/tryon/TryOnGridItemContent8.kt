/*
 * Draws one optical catalog row for each grid index and passes the same tint flag to every row. A
 * row is selected when its option id is in chosen. A tap hands the option, the full option list,
 * the current look and the category and undo states to TryOnConfiguratorOptionAction8.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class TryOnGridItemContent8(
    private val items: List<CatalogOption>,
    private val tint: Boolean,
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
        OpticalCatalogRow(
            option = option,
            tint = tint,
            selected = option.id in chosen,
            onSelect = remember(onLook, category, look, option, allOptions) {
                // This action is kept across recompositions until onLook, category, look, option
                // or allOptions changes; undo is not a key.
                TryOnConfiguratorOptionAction8(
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
