package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.ui.InUCarViewModel

/**
 * Zero-argument callback that calls retryGarage on the captured view model.
 */
private class ProfileRetryGarage(viewModel: InUCarViewModel) : () -> Unit {
    private val receiver = viewModel
    override fun invoke() {
        receiver.retryGarage()
    }
}
