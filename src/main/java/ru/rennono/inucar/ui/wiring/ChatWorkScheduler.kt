/*
 * Wraps a chat work scope and the application so scheduling becomes one suspend call.
 */
package ru.rennono.inucar.ui.wiring

import android.app.Application

import ru.rennono.inucar.feature.studiowork.chat.StudioChatWorkScope

private class ChatWorkScheduler(
    private val work: StudioChatWorkScope,
    private val app: Application,
) {
    suspend operator fun invoke() {
        work.schedule(app)
    }
}
