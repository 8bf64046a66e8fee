/*
 * Wraps the view model's confirmEmailDeletion call as a no-argument callback object.
 */
package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.ui.InUCarViewModel

private class ProfileDeletionConfirmEmail(
    private val viewModel: InUCarViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmEmailDeletion()
    }
}
