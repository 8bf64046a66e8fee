package ru.rennono.inucar.ui.wiring

import androidx.lifecycle.repeatOnLifecycle
import ru.rennono.inucar.feature.studiowork.chat.StudioChatStore

/**
 * Возобновляет отложенную доставку чата и, пока жизненный цикл в STARTED
 * и скоуп актуален, сбрасывает очередь с синхронизацией студии каждые 7 секунд.
 */
suspend fun syncStudioChat(
    studio: StudioChatStore?,
    lifecycle: androidx.lifecycle.Lifecycle,
    scope: WiringScope,
) {
    studio?.resumePendingDelivery()
    // Leaving STARTED cancels the loop, even mid-delay. It restarts from the condition check.
    lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
        while ((studio != null) && scope.isCurrent()) {
            // Unlike flushStudioChat, each flush here is given an immediate studio sync bound to
            // the same scope.
            studio.flush { AccountWiring.syncStudioNow(scope) }
            kotlinx.coroutines.delay(7000)
        }
    }
}
