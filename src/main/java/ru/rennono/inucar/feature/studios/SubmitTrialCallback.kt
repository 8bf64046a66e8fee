/*
 * Zero-argument callback that calls submitTrial on the view model.
 */
package ru.rennono.inucar.feature.studios

private class SubmitTrialCallback(
    private val model: StudiosViewModel,
) : () -> Unit {
    override fun invoke() {
        model.submitTrial()
    }
}
