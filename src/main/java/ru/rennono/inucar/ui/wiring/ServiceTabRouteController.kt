/*
 * Implements the tab route controller over Compose state objects supplied by the owner. The
 * unsaved-work check and the language-change check read the same dirty flag, so they always agree.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.shell.TabRouteController

/** Управление маршрутом вкладки сервиса через состояния владельца. */
internal class ServiceTabRouteController(
    private val dirtyState: MutableState<Boolean>,
    private val scope: WiringScope,
    private val portraitIdState: MutableState<String?>,
    private val ordersIdState: MutableState<String?>,
    private val resetState: MutableLongState,
    private val currentEventState: State<PendingRoute?>,
) : TabRouteController {
    override fun hasUnsavedWork(): Boolean =
        ServiceWiring.readDirty(dirtyState)

    override fun hasLanguageChangeRisk(): Boolean =
        ServiceWiring.readDirty(dirtyState)

    /**
     * Clears both ids, then bumps the reset counter (for example from 3 to 4), then hands any
     * pending route to the model; if there is no pending route, nothing is consumed.
     */
    override fun popToRoot() {
        ServiceWiring.setPortraitId(portraitIdState, null)
        ServiceWiring.setOrdersId(ordersIdState, null)
        ServiceWiring.writeReset(resetState, ServiceWiring.readReset(resetState) + 1)
        ServiceWiring.readCurrentEvent(currentEventState)?.let(scope.model::consumeRoute)
    }
}
