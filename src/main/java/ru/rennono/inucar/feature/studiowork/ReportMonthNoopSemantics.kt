package ru.rennono.inucar.feature.studiowork

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Пустая семантика подписи: описание месяца задаётся на самом чипе.
 */
internal object ReportMonthNoopSemantics : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Sets no properties, so the label adds nothing of its own to the semantics tree.
     */
    override fun invoke(props: SemanticsPropertyReceiver) = Unit
}
