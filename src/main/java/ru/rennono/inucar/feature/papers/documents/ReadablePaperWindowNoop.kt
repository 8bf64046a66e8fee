/*
 * Disposal result that does nothing, for effects that set nothing up.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.DisposableEffectResult

internal class ReadablePaperWindowNoop : DisposableEffectResult {
    override fun dispose() = Unit
}
