/*
 * Adapts a viewer selection into a callback that opens the result reference it is given.
 */
package ru.rennono.inucar.feature.tryon

private class TryOnOpenAction(private val viewer: TryOnViewerSelection) :
    (ResultReference) -> Unit {
    override fun invoke(reference: ResultReference) = viewer.open(reference)
}
