/*
 * Zero-argument callback that calls the view model's restore action each time it is invoked.
 */
package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.ui.InUCarViewModel

private class ProfileRestore(private val viewModel: InUCarViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.restore()
    }
}
