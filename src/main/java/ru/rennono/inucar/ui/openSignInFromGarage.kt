/*
 * Asks the view model to open sign-in on behalf of the garage.
 */
package ru.rennono.inucar.ui

private fun openSignInFromGarage(model: InUCarViewModel) {
    model.openSignIn()
}
