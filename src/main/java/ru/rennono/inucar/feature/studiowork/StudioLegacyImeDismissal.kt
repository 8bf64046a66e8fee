/*
 * Nested-scroll hook that hides the keyboard while the user drags content.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Скрывает клавиатуру, когда пользователь тянет содержимое вниз; сам скролл не поглощает.
 */
internal class StudioLegacyImeDismissal(
    private val hide: () -> Unit,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only user input with positive y triggers hide; other sources are ignored, and
        // Offset.Zero leaves the whole delta to the scrollable.
        if (source == NestedScrollSource.UserInput && available.y > 0f) hide()
        return Offset.Zero
    }
}
