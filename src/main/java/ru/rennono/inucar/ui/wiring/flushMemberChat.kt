package ru.rennono.inucar.ui.wiring

import androidx.lifecycle.repeatOnLifecycle
import ru.rennono.inucar.feature.studiowork.chat.StudioChatStore

/**
 * Возобновляет отложенную доставку чата участника и, пока жизненный цикл
 * в STARTED, есть membershipId и скоуп актуален, сбрасывает очередь каждые 7 секунд.
 */
suspend fun flushMemberChat(
    member: StudioChatStore?,
    lifecycle: androidx.lifecycle.Lifecycle,
    membershipId: String?,
    scope: WiringScope,
) {
    member?.resumePendingDelivery()
    lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
        // membershipId never changes inside the loop. With a null id, pending delivery still
        // resumes, but flush never runs.
        while ((member != null) && (membershipId != null) && scope.isCurrent()) {
            member.flush()
            kotlinx.coroutines.delay(7000)
        }
    }
}
