/*
 * Holds the account deletion state that picks a pending screen, checks the server's deletion
 * status and runs every cleanup for one account id.
 */
package ru.rennono.inucar.feature.account

import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException

import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.ui.UiError

data class AccountDeletionFlow(
    val step: DeletionStep,
    val busy: Boolean = false,
    val checkingTelegram: Boolean = false,
    val error: UiError? = null,
    val submitting: Boolean = false,
) {
    val pendingScreen: DeletionPendingScreen?
        get() = when {
            // Submitting outranks every Telegram case, so a busy, submitting Telegram step shows
            // Submitting.
            submitting || step == DeletionStep.Finalizing -> DeletionPendingScreen.Submitting
            step == DeletionStep.Telegram && busy -> DeletionPendingScreen.Preparing
            // A Telegram step with an error gets no pending screen.
            step == DeletionStep.Telegram && error == null -> DeletionPendingScreen.AwaitingTelegram
            else -> null
        }
    val canClose: Boolean get() = !busy && !checkingTelegram
}

fun deletionAccepted(body: String, allowPending: Boolean): Boolean {
    // True for deletion_requested, false for pending only if allowPending; any other status, or
    // pending when not allowed, throws.
    return when (apiJson.decodeFromString(DeletionStatus.serializer(), body).status) {
        "deletion_requested" -> true
        "pending" if allowPending -> false
        else -> throw SerializationException("Unexpected account deletion status")
    }
}

// Runs every part, then rethrows the first failure with the later ones attached as suppressed.
suspend fun purgeAccountParts(accountId: String, vararg parts: suspend (String) -> Unit) {
    require(accountId.isNotBlank())
    var failure: Exception? = null
    parts.forEach { part ->
        try {
            part(accountId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val first = failure
            // The identity check stops an exception being suppressed into itself, which
            // addSuppressed rejects.
            if (first == null) failure = e else if (first !== e) first.addSuppressed(e)
        }
    }
    failure?.let { throw it }
}
