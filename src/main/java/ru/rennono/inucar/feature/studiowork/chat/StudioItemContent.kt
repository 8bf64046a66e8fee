/*
 * Draws one row of the studio directory: finds the studio by index, marks it selected when a
 * chosen QuoteStudio has its publicId, and hands the directory's logo store and logo key to
 * QuoteStudioCard. A click reports a new QuoteStudio built from the row's id and name.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.rennono.inucar.feature.studios.PublicStudio

private class StudioItemContent(
    private val items: List<PublicStudio>,
    private val selected: List<QuoteStudio>,
    private val directory: QuoteDirectory,
    private val onSelected: (QuoteStudio) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val studio = items[index]
        val isSelected = selected.any { selectedStudio -> selectedStudio.id == studio.publicId }
        // At most five studios can be chosen; already chosen ones stay selectable.
        val canSelect = isSelected || selected.size < 5
        QuoteStudioCard(
            studio = studio,
            selected = isSelected,
            selectable = canSelect,
            logos = directory.logos,
            logoETag = directory.logoKey(studio.publicId),
            onClick = remember(onSelected, studio) {
                {
                    onSelected(
                        QuoteStudio(id = studio.publicId, name = studio.name),
                    )
                }
            },
        )
    }
}
