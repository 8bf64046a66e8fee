/*
 * Submits the Telegram nick through the chat API and reports the outcome through Compose states:
 * success or failed is set, busy is always cleared, and cancellation is rethrown.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun submitStudioChatTelegram(
    api: StudioChatApi,
    nick: MutableState<String>,
    success: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        api.telegram(nick.value).also { success.value = true }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        failed.value = true
    } finally {
        busy.value = false
    }
}
