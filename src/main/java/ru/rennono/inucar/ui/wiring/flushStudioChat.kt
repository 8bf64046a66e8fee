package ru.rennono.inucar.ui.wiring

import androidx.lifecycle.repeatOnLifecycle
import ru.rennono.inucar.feature.studiowork.chat.StudioChatStore

/**
 * Возобновляет отложенную доставку чата и, пока жизненный цикл в STARTED
 * и скоуп актуален, сбрасывает очередь каждые 7 секунд.
 */
suspend fun flushStudioChat(
    client: StudioChatStore?,
    lifecycle: androidx.lifecycle.Lifecycle,
    scope: WiringScope,
) {
    client?.resumePendingDelivery()
    lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
        // Checked before every flush, so a stale scope stops the loop after at most one 7-second
        // wait. A null client never loops.
        while ((client != null) && scope.isCurrent()) {
            client.flush()
            kotlinx.coroutines.delay(7000)
        }
    }
}
