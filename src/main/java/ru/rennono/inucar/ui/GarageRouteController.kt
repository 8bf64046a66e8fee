/*
 * Lets the tab shell query and reset garage navigation by reading and writing shared Compose state
 * holders.
 */
package ru.rennono.inucar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.rennono.inucar.ui.shell.TabRouteController

internal class GarageRouteController(
    private val editorDirtyDelegate: MutableState<Boolean>,
    private val currentRouteDelegate: State<GarageRoute>,
    private val selectedReportDelegate: MutableState<String?>,
    private val routeDelegate: MutableState<GarageRoute>
) : TabRouteController {
    /**
     * True only when the dirty flag is set and the current route is one of the four editing
     * routes.
     */
    override fun hasUnsavedWork(): Boolean = editorDirtyDelegate.value && currentRouteDelegate.value in setOf(GarageRoute.Add, GarageRoute.AddIdentity, GarageRoute.Edit, GarageRoute.MarketIdentity)

    override fun popToRoot() {
        selectedReportDelegate.value = null
        routeDelegate.value = GarageRoute.Main
    }
}
