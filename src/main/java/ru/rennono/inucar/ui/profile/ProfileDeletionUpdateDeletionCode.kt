/*
 * Passes each entered deletion code string on to the view model's updateDeletionCode through a
 * one-argument callback.
 */
package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.ui.InUCarViewModel

private class ProfileDeletionUpdateDeletionCode(
    private val viewModel: InUCarViewModel
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.updateDeletionCode(code)
    }
}
