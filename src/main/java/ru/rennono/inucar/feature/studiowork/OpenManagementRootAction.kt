/*
 * Bundles workspace state, route list and saveable-state holder into a no-argument callback that
 * forwards them unchanged to openManagementRoot on each call.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

internal class OpenManagementRootAction(
    private val state: StudioWorkspaceState,
    private val routes: MutableState<ArrayList<String>>,
    private val holder: SaveableStateHolder,
) : () -> Unit {
    override fun invoke() {
        openManagementRoot(state, routes, holder)
    }
}
