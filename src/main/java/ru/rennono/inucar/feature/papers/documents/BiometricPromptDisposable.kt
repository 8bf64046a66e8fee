/*
 * Cleans up a biometric unlock when its Compose effect is disposed. It detaches the lifecycle
 * observer, calls cancel on the shared attempts object, and cancels the prompt if one is present.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class BiometricPromptDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val attempts: PapersUnlockAttempts,
    private val activePrompt: Array<BiometricPrompt?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        attempts.cancel()
        // activePrompt is a one-element holder shared with whoever shows the prompt; a null slot
        // skips cancellation.
        activePrompt[0]?.cancelAuthentication()
    }
}
