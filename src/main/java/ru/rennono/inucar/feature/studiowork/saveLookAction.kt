package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.State
import ru.rennono.inucar.ui.wiring.StudioBookWiring
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Сохранить образ книги через [StudioBookWiring.saveLookOnce].
 *
 * Скоуп берётся из [live] в момент вызова. Если он уже не актуален или его сессия
 * принадлежит не [accountId], сохранение не выполняется и возвращается `false`.
 */
fun saveLookAction(
    accountId: String,
    live: State<WiringScope>,
): suspend (bookId: String, version: String, markup: ByteArray) -> Boolean =
    { bookId, version, markup ->
        val s = live.value
        when {
            // Staleness is checked first, so an outdated scope is refused even when its session
            // belongs to accountId.
            !s.isCurrent() -> false
            // A missing handle also lands here and returns false, because a null never equals the
            // non-null accountId.
            s.handle?.accountId != accountId -> false
            else -> StudioBookWiring.saveLookOnce(s, bookId, version, markup)
        }
    }
