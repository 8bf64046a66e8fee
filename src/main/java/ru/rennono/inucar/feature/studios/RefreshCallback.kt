/*
 * Zero-argument callback that triggers the view model's refresh.
 */
package ru.rennono.inucar.feature.studios

private class RefreshCallback(
    private val model: StudiosViewModel,
) : () -> Unit {
    override fun invoke() {
        model.refresh()
    }
}
