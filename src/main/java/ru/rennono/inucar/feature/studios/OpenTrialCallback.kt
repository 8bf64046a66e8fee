/*
 * Hands a StudioTariff argument unchanged to the view model's openTrial.
 */
package ru.rennono.inucar.feature.studios

private class OpenTrialCallback(
    private val model: StudiosViewModel,
) : (StudioTariff) -> Unit {
    override fun invoke(
        tariff: StudioTariff,
    ) {
        model.openTrial(tariff)
    }
}
