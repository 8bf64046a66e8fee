package ru.rennono.inucar.feature.studiowork

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Периодически повторять несостоявшиеся отзывы ссылок и обновлять список ссылок заказов,
 * пока активен scope.
 */
internal suspend fun CoroutineScope.runLinkRetryLoop(state: StudioWorkspaceState) {
    while (isActive) {
        state.retryLinkRevocations()
        // Список ссылок обновляется после повтора отзывов.
        state.refreshOrderLinks()
        // Pause 20 seconds after each pass; cancellation ends the loop here or at isActive.
        delay(20_000L)
    }
}
