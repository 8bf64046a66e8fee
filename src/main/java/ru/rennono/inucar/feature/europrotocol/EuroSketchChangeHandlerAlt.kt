/*
 * Turns a sketch callback into a changeSketch call that carries the fixed wizard, incident and
 * path state.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.MutableState

internal class EuroSketchChangeHandlerAlt(private val state: EuroWizardState,
    private val active: MutableState<Boolean>, private val incidentId: String,
    private val isCurrent: () -> Boolean, private val opened: MutableState<Boolean>,
    private val path: MutableState<EuroPath>,
) : (EuroSketch) -> Unit {
    /**
     * The MutableState holders are passed by reference, so changeSketch may write to them.
     */
    override fun invoke(value: EuroSketch) {
        state.changeSketch(active, incidentId, isCurrent, opened, path, value)
    }
}
