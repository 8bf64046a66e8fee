/*
 * Sends a garage retry straight to the view model's retryGarage.
 */
package ru.rennono.inucar.ui

private fun retryGarageFrom(model: InUCarViewModel) {
    model.retryGarage()
}
