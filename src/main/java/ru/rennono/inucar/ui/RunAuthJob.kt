/*
 * Runs a sign-in action and reports its failure on the given state, unless the action was
 * cancelled or a newer request has replaced it.
 */
package ru.rennono.inucar.ui

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun InUCarViewModel.runAuthJob(
    action: suspend () -> Unit,
    requestId: String,
    state: SignInState,
) {
    try {
        action()
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (error: Exception) {
        coroutineContext.ensureActive()
        val signIn = currentEuroEmailSignIn.value
        // A different or missing request id means this failure is stale, so it is dropped.
        if (signIn?.requestId == requestId) {
            telegramLink = null
            updateSignIn(state.copy(error = authError(error)))
        }
    }
}
