/*
 * Wraps the view model's retryDeletionCleanup call as a no-argument callback object.
 */
package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.ui.InUCarViewModel

private class ProfileDeletionRetryCleanup(
    private val viewModel: InUCarViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retryDeletionCleanup()
    }
}
