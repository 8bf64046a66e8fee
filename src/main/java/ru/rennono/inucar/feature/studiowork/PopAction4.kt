/*
 * Adapts pop to a plain no-argument callback by capturing its five inputs: workspace state,
 * holder, exit callback, the route list and the section stack map.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

private class PopAction4(
    private val state: StudioWorkspaceState,
    private val holder: SaveableStateHolder,
    private val onExit: () -> Unit,
    private val routes: MutableState<ArrayList<String>>,
    private val sectionStacks: MutableState<HashMap<String, ArrayList<String>>>,
) : () -> Unit {
    override fun invoke() {
        pop(state, holder, onExit, routes, sectionStacks)
    }
}
