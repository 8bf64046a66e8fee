/*
 * Passes a city string through to the view model's setCity.
 */
package ru.rennono.inucar.feature.studios

private class SetCityCallback(
    private val model: StudiosViewModel,
) : (String) -> Unit {
    override fun invoke(
        city: String,
    ) {
        model.setCity(city)
    }
}
