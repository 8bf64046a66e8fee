/*
 * Passes each invocation straight to the view model's retryGarage, with no arguments or result.
 */
package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.ui.InUCarViewModel

/** Повторная загрузка гаража через модель. */
internal class ReminderRetryGarage(private val viewModel: InUCarViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryGarage()
    }
}
