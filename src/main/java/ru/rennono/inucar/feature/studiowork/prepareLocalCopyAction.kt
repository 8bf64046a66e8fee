package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.State
import ru.rennono.inucar.ui.wiring.StudioBookWiring
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Подготовить локальную копию книги: [StudioBookWiring.prepareLocalCopy]
 * с актуальным на момент вызова скоупом из [live].
 */
fun prepareLocalCopyAction(
    live: State<WiringScope>,
): suspend () -> Boolean = {
    StudioBookWiring.prepareLocalCopy(live.value)
}
