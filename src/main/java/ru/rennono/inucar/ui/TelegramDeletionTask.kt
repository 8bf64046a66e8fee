/*
 * Runs Telegram-based account deletion: creates a challenge, publishes its bot link, then polls
 * about once a second until the challenge confirms or expires. Success completes the deletion;
 * expiry clears the link and shows an expired error.
 */
package ru.rennono.inucar.ui

import android.os.SystemClock
import kotlinx.coroutines.delay
import ru.rennono.inucar.R
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.account.AccountDeletionFlow
import ru.rennono.inucar.feature.account.DeletionStep
import ru.rennono.inucar.ui.wiring.AccountWiring

internal class TelegramDeletionTask(
    private val handle: SessionHandle,
    private val model: InUCarViewModel
) {
    suspend fun run() {
        val challenge =
            AccountWiring.withSession(handle, CreateTelegramChallengeReference(model.api))
        // expiresIn is in seconds; for example 300 gives a deadline 300,000 ms ahead on the
        // monotonic clock.
        val deadline = SystemClock.elapsedRealtime() + challenge.expiresIn * 1_000L
        model.deletionTelegramLink = challenge.botUrl
        model.currentDeletion.value = AccountDeletionFlow(DeletionStep.Telegram)
        model.reopenDeletionTelegram()
        while (SystemClock.elapsedRealtime() < deadline) {
            delay(1_000)
            // Rechecked after the delay so no poll starts past the deadline.
            if (SystemClock.elapsedRealtime() >= deadline) break
            // The polling flag is on only while a poll request is in flight.
            model.currentDeletion.value = AccountDeletionFlow(DeletionStep.Telegram, polling = true)

            val outcome = AccountWiring.withSession(handle, TelegramPoll(model, challenge))
            if (outcome) {
                model.completeDeletion(handle)
                return
            }
            model.currentDeletion.value = AccountDeletionFlow(DeletionStep.Telegram)
        }
        model.deletionTelegramLink = null
        model.currentDeletion.value = AccountDeletionFlow(
            DeletionStep.Telegram, error = UiError(R.string.profil_delete_expired)
        )
    }
}
