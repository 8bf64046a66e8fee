/*
 * Renders one category chip in a lazy list by its index. It looks the category up in items and
 * marks it selected when it equals the current categoryState value. It then passes a remembered
 * ChipSelectAction and a ChipContent built from the category and look to TryOnFilterChip.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag

internal class CategoryItemContent(
    private val items: List<LookCategory>,
    private val categoryState: MutableState<LookCategory>,
    private val haptics: HapticFeedback,
    private val queryState: MutableState<String>,
    private val look: TryOnLook,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val selected = categoryState.value
        TryOnFilterChip(
            selected = category == selected,
            onSelect = remember(categoryState, category, haptics, queryState) {
                ChipSelectAction(category, haptics, categoryState, queryState)
            },
            content = ChipContent(category, look),
            modifier = Modifier.testTag("tryon-configurator-category-${category.name.lowercase()}"),
        )
    }
}
