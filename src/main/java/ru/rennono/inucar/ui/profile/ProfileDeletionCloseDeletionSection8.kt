/*
 * Another no-argument callback that forwards to the view model's closeDeletion call.
 */
package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.ui.InUCarViewModel

private class ProfileDeletionCloseDeletionSection8(
    private val viewModel: InUCarViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeDeletion()
    }
}
