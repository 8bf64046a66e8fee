/*
 * Runs a deletion step and maps its failure to a message on the flow, only while the same session
 * object is still active.
 */
package ru.rennono.inucar.ui

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import ru.rennono.inucar.R
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionState
import ru.rennono.inucar.feature.account.AccountDeletionFlow
import ru.rennono.inucar.feature.account.DeletionStep

private suspend fun InUCarViewModel.runDeletion(
    action: suspend () -> Unit,
    handle: SessionHandle,
    state: AccountDeletionFlow,
) {
    try {
        action()
    } catch (error: Exception) {
        coroutineContext.ensureActive()
        val active = sessions.state.value as? SessionState.Active ?: return
        // Identity check: a replaced or ended session means the failure belongs to an old account
        // and is dropped.
        if (active.handle !== handle) {
            return
        }
        deletionTelegramLink = null
        // Order matters: 410 maps only on the Telegram step, and 403 on the email step is checked
        // before the general 403. For example, a 403 on the Telegram step gives the
        // reauthentication message.
        val failure = when {
            error is ApiFailure && error.status == 410 && state.step == DeletionStep.Telegram ->
                UiError(R.string.profil_delete_expired)
            error is ApiFailure && error.status == 403 && state.step is DeletionStep.Email ->
                UiError(R.string.profil_delete_email_mismatch)
            error is ApiFailure && error.status == 403 ->
                UiError(R.string.profil_delete_reauthentication)
            else -> authError(error)
        }
        currentDeletion.value = state.copy(busy = false, error = failure)
    }
}
