package ru.rennono.inucar.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun InUCarViewModel.runEmailAuthJob(
    scope: CoroutineScope,
    action: suspend (ownsAttempt: () -> Boolean) -> Unit,
    attempt: EmailSignInAttempts.Attempt,
    state: SignInState,
) {
    // The attempt is still owned while the job is active, the guest screen is shown and the
    // attempt is the current e-mail sign-in attempt.
    val ownsAttempt = {
        scope.isActive &&
            currentScreen.value is Screen.Guest &&
            emailSignInAttempts.isCurrent(
                attempt,
                currentEuroEmailSignIn.value?.requestId,
                generation,
            )
    }
    try {
        action(ownsAttempt)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the job stops instead of being shown as a sign-in error.
        throw cancellation
    } catch (exception: Exception) {
        // Only an attempt that is still owned reports its failure, so a stale or abandoned attempt
        // never overwrites the current sign-in state.
        if (ownsAttempt()) {
            updateSignIn(
                state.copy(
                    error = authError(exception),
                ),
            )
        }
    }
}
