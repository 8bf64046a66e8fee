/*
 * Another no-argument callback that forwards to the view model's requestDeletionCode call.
 */
package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.ui.InUCarViewModel

private class ProfileDeletionRequestCodeSection9(
    private val viewModel: InUCarViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.requestDeletionCode()
    }
}
