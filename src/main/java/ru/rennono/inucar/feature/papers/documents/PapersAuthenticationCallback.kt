/*
 * Maps BiometricPrompt outcomes onto a single unlock attempt. On success, the attempt finishes as
 * Unlocked with the BIOMETRIC method. On an error, biometricWantsCredential decides between two
 * paths: hand off to fallbackToCredential, or finish the attempt as Cancelled. The attempt,
 * keyguard, reason, awaitingCode slot and credential launcher are passed on unchanged, so the
 * fallback continues this same attempt.
 */
package ru.rennono.inucar.feature.papers.documents

import android.app.KeyguardManager
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.biometric.BiometricPrompt

import ru.rennono.inucar.feature.europrotocol.EuroUnlockResult

private class PapersAuthenticationCallback(
    private val attempts: PapersUnlockAttempts,
    private val attempt: PapersUnlockAttempts.Attempt,
    private val keyguard: KeyguardManager?,
    private val reason: String,
    private val awaitingCode: Array<PapersUnlockAttempts.Attempt?>,
    private val credential: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : BiometricPrompt.AuthenticationCallback() {
    /**
     * onAuthenticationFailed is not overridden, so a rejected biometric match leaves the prompt
     * running and does not finish the attempt.
     */
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        attempts.finish(attempt, UnlockMethod.BIOMETRIC, EuroUnlockResult.Unlocked)
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        if (biometricWantsCredential(errorCode)) {
            fallbackToCredential(
                attempts = attempts,
                attempt = attempt,
                keyguard = keyguard,
                reason = reason,
                awaitingCode = awaitingCode,
                credential = credential,
            )
        } else {
            // Any error code not routed to the credential path ends this attempt as Cancelled,
            // still tagged BIOMETRIC.
            attempts.finish(attempt, UnlockMethod.BIOMETRIC, EuroUnlockResult.Cancelled)
        }
    }
}
