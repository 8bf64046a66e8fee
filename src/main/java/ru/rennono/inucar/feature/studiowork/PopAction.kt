/*
 * Binds workspace state, holder, exit callback, route list and the map of per-section route stacks
 * into a no-argument callback. Each invocation passes all of them to pop unchanged.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

// ─────────────────────────────────────────────────────────────── навигация

private class PopAction(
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
