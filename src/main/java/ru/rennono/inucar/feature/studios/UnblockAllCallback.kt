/*
 * Zero-argument callback that calls unblockAll on the view model.
 */
package ru.rennono.inucar.feature.studios

private class UnblockAllCallback(
    private val model: StudiosViewModel,
) : () -> Unit {
    override fun invoke() {
        model.unblockAll()
    }
}
