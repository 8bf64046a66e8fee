package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.Composable
import ru.rennono.inucar.ui.shell.PendingRoute

/**
 * One service seam between the route catalog and a feature layer.
 */
interface ServiceWire {
    /** Shows the feature page for [route]. */
    @Composable
    fun Service(scope: WiringScope, tabEvents: PendingRoute?)

    /** Non-navigation effects this service anchors; none by default. */
    @Composable
    fun RootEffects(scope: WiringScope) {}
}
