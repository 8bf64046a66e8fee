/*
 * Binds the wizard, incident id and navigation state so that a sketch callback only needs the new
 * sketch.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.MutableState

internal class EuroSketchChangeHandler(private val state: EuroWizardState,
    private val active: MutableState<Boolean>, private val incidentId: String,
    private val isCurrent: () -> Boolean, private val opened: MutableState<Boolean>,
    private val path: MutableState<EuroPath>,
) : (EuroSketch) -> Unit {
    override fun invoke(value: EuroSketch) {
        // Each call forwards the same captured state, and only the value changes between calls.
        state.changeSketch(active, incidentId, isCurrent, opened, path, value)
    }
}
