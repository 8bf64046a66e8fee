/*
 * Wraps the view model's reopenDeletionTelegram call as a no-argument callback object.
 */
package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.ui.InUCarViewModel

private class ProfileDeletionReopenTelegram(
    private val viewModel: InUCarViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.reopenDeletionTelegram()
    }
}
