/*
 * Asks the view model to open sign-in on behalf of the dossier.
 */
package ru.rennono.inucar.ui

private fun openSignInFromDossier(model: InUCarViewModel) {
    model.openSignIn()
}
