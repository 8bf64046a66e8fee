package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.rennono.inucar.feature.studiowork.clientorder.studioShareError

/**
 * Отозвать клиентскую ссылку заказа.
 *
 * Сбой не бросается наверх, а кладётся в `failureNotice`; `busy` сбрасывается в `false`
 * при любом исходе.
 */
internal suspend fun revokeClientOrderLink(
    state: StudioWorkspaceState,
    order: StudioOrder,
    failureNotice: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    // busy is only cleared here, never set to true; a cancelled call still clears it before the
    // cancellation propagates.
    try {
        state.revokeClientLink(order.id)
    } catch (ce: CancellationException) {
        // Отмена корутины не считается сбоем.
        throw ce
    } catch (e: Exception) {
        // Any other exception becomes a notice code and is not rethrown.
        failureNotice.value = studioShareError(e)
    } finally {
        // Снять busy при любом исходе, и при отмене тоже.
        busy.value = false
    }
}
