package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.State
import ru.rennono.inucar.ui.wiring.StudioBookWiring
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Подготовить серверную копию книги: [StudioBookWiring.prepareServerCopy]
 * с актуальным на момент вызова скоупом из [live].
 */
fun prepareServerCopyAction(
    live: State<WiringScope>,
): suspend () -> Boolean = {
    StudioBookWiring.prepareServerCopy(live.value)
}
