package ru.rennono.inucar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Переводит фокус на поле текущей стадии входа (эмейл или код), когда окно в фокусе
 * и стадия, получившая фокус последней, отличается от текущей.
 */
internal fun focusStageEffect(
    windowFocused: Boolean,
    isCodeStage: Boolean,
    codeFocus: FocusRequester,
    emailFocus: FocusRequester,
    draft: EmailSignInDraft,
    haptics: HapticFeedback,
    /** Показать клавиатуру, даже если стадия не сменилась. */
    restoreIme: Boolean,
    keyboard: SoftwareKeyboardController?,
    focusedStageState: MutableState<Boolean?>,
) {
    // While the window lacks focus nothing is recorded, so the effect requests focus again once
    // focus returns.
    if (!windowFocused) return
    // A null value matches neither stage, so focus is requested for whichever stage is current.
    if (focusedStageState.value == isCodeStage) return

    val target = if (isCodeStage) codeFocus else emailFocus
    // Состояние обновляется только если фокус действительно получен.
    if (target.requestFocus()) {
        // Переход с эмейла на код подтверждается вибрацией.
        if (isCodeStage && draft.lastFocusedStage == false) {
            // A null lastFocusedStage means no stage was focused yet, so only a real switch from
            // email to code vibrates.
            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
        }
        // Клавиатура показывается при смене стадии или по запросу restoreIme.
        if (draft.lastFocusedStage != isCodeStage || restoreIme) {
            keyboard?.show()
        }
        focusedStageState.value = isCodeStage
        draft.lastFocusedStage = isCodeStage
    }
}
