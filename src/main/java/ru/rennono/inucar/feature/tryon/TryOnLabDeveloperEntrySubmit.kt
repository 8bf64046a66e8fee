/*
 * Handles a developer password submission. The class holds Compose state holders and a verifier,
 * and invoking it reads the entered text, checks it and updates the shared flags. On a match it
 * sets unlocked, closes the prompt and clears any earlier failure, then plays a confirm haptic.
 * Otherwise it only sets the failure flag and plays a reject haptic. The entered text is left as
 * it is in both cases.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class TryOnLabDeveloperEntrySubmit(
    private val haptics: HapticFeedback,
    private val context: Context,
    private val password: MutableState<String>,
    private val verify: (String) -> Boolean,
    private val unlocked: MutableState<Boolean>,
    private val ask: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        submit(haptics, context, password, verify, unlocked, ask, failed)
    }
}

private fun submit(
    haptics: HapticFeedback,
    context: Context,
    password: MutableState<String>,
    verify: (String) -> Boolean,
    unlocked: MutableState<Boolean>,
    ask: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    // The text is read when the call runs, so edits made after construction are seen.
    val entered = password.value
    when {
        verify(entered) -> success(haptics, unlocked, ask, failed)
        else -> fail(haptics, failed)
    }
}

private fun success(
    haptics: HapticFeedback,
    unlocked: MutableState<Boolean>,
    ask: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    unlocked.value = true
    ask.value = false
    failed.value = false
    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
}

private fun fail(haptics: HapticFeedback, failed: MutableState<Boolean>) {
    failed.value = true
    haptics.performHapticFeedback(HapticFeedbackType.Reject)
}
