/*
 * Zero-argument callback that calls retryStudio on the view model.
 */
package ru.rennono.inucar.feature.studios

private class RetryStudioCallback(
    private val model: StudiosViewModel,
) : () -> Unit {
    override fun invoke() {
        model.retryStudio()
    }
}
