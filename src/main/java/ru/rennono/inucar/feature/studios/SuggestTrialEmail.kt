/*
 * Suggests accountEmail to the model only when trial.session is non-null.
 */
package ru.rennono.inucar.feature.studios

private fun suggestTrialEmail(
    trial: StudioTrialState,
    model: StudiosViewModel,
    accountEmail: String,
) {
    if (trial.session != null) model.suggestEmail(accountEmail)
}
