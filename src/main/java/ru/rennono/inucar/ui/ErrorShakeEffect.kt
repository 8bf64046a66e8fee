package ru.rennono.inucar.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * На новую ошибку входа — вибрация отказа и прокрутка к месту ошибки.
 */
internal suspend fun errorShakeEffect(
    screen: SignInState,
    haptics: HapticFeedback,
    failurePosition: BringIntoViewRequester,
    lastErrorState: MutableState<UiError?>,
) {
    // The same error arriving again does not repeat the feedback; only a different non-null error
    // does.
    if (screen.error != null && screen.error != lastErrorState.value) {
        haptics.performHapticFeedback(HapticFeedbackType.Reject)
        failurePosition.bringIntoView()
    }
    // Последняя ошибка запоминается всегда, в том числе её сброс в null.
    lastErrorState.value = screen.error
}
