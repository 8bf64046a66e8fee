/*
 * Forwards a StudioTariff argument unchanged to the view model's selectTariff method.
 */
package ru.rennono.inucar.feature.studios

private class SelectTariffCallback(
    private val model: StudiosViewModel,
) : (StudioTariff) -> Unit {
    override fun invoke(
        tariff: StudioTariff,
    ) {
        model.selectTariff(tariff)
    }
}
