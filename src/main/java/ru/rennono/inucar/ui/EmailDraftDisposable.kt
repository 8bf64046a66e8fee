package ru.rennono.inucar.ui

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

/**
 * Освобождает черновик входа при уходе из композиции.
 */
internal class EmailDraftDisposable(
    private val activity: Activity?,
    private val drafts: EmailSignInDrafts,
    private val draft: EmailSignInDraft,
) : DisposableEffectResult {
    /**
     * With a null activity the draft is always released, as on a real exit.
     */
    override fun dispose() {
        // При пересоздании активити из-за смены конфигурации черновик сохраняется.
        if (activity?.isChangingConfigurations == true) return
        drafts.release(draft)
    }
}
