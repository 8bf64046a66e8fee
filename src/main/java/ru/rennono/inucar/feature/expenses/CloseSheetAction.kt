package ru.rennono.inucar.feature.expenses

import androidx.compose.runtime.MutableState

/**
 * Action of the sheet's close button: runs the shared close teardown
 * with the captured receipt, the close callback and the saving state.
 */
internal class CloseSheetAction(
    private val receipt: ExpenseReceiptCapture,
    private val onClose: () -> Unit,
    private val saving: MutableState<Boolean>,
) : () -> Unit {
    /**
     * A plain () -> Unit, so it fits any click callback.
     */
    override fun invoke() {
        closeSheet(receipt, onClose, saving)
    }
}
