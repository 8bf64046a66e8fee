/*
 * Zero-argument callback that forwards each invocation to the view model's
 * continue-without-sign-in action, holding no state of its own.
 */
package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.ui.InUCarViewModel

private class OfflineContinueWithoutSignIn2(private val viewModel: InUCarViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.continueWithoutSignIn()
    }
}
