package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.State
import ru.rennono.inucar.feature.studiowork.settings.StudioRestoreBundle
import ru.rennono.inucar.ui.wiring.StudioBookWiring
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Заменить книгу содержимым из [StudioRestoreBundle]:
 * [StudioBookWiring.replaceBook] с актуальным на момент вызова скоупом из [live].
 */
fun replaceBookAction(
    live: State<WiringScope>,
): suspend (StudioRestoreBundle) -> Boolean = { bundle ->
    StudioBookWiring.replaceBook(live.value, bundle)
}
