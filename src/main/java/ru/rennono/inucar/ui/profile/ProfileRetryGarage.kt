/*
 * Zero-argument callback that asks the view model to retry loading the garage on each invocation.
 */
package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.ui.InUCarViewModel

private class ProfileRetryGarage(private val viewModel: InUCarViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryGarage()
    }
}
