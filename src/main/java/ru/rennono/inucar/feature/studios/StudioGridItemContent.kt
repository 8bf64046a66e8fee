/*
 * Renders one lazy grid cell by casting the item at index to PublicStudio and showing it as a
 * StudioDirectoryCard that uses the model's api. The card's open handler clears focus, plays a
 * context-click haptic and opens the studio by publicId, the same steps as StudioCardClickAction.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class StudioGridItemContent(
    private val items: List<Any?>,
    private val model: StudiosViewModel,
    private val focusManager: FocusManager,
    private val haptics: HapticFeedback,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Fails at runtime if the item at index is not a PublicStudio, null included.
        val studio = items[index] as PublicStudio
        ru.rennono.inucar.feature.studios.StudioDirectoryCard(
            studio = studio,
            api = model.api,
            onOpen = remember(focusManager, haptics, model, studio) {
                @Suppress("ObjectLiteralToLambda")
                object :
                    () -> Unit {
                    override fun invoke() {
                        focusManager.clearFocus()
                        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                        model.openStudio(studio.publicId)
                    }
                }
            },
        )
    }
}
