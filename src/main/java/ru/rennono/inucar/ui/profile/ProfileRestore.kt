package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.ui.InUCarViewModel

/**
 * Zero-argument callback that calls restore on the captured view model.
 */
private class ProfileRestore(viewModel: InUCarViewModel) : () -> Unit {
    private val receiver = viewModel
    override fun invoke() {
        receiver.restore()
    }
}
