package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R

/**
 * Photo receipt for the expense being edited: the camera launcher, the captured path, the "a save is in
 * flight" gate and the discard action.
 */
internal class ExpenseReceiptCapture(
    val path: String?,
    val inFlight: Boolean,
    val discard: () -> Unit,
    private val launch: () -> Unit,
    private val returnCount: Int,
) {
    /**
     * Receipt chip. Each time [returnCount] grows past the last handled value while capturing is allowed,
     * the chip takes focus and is scrolled into view after the next frame.
     */
    @Composable
    fun CaptureButton(enabled: Boolean) {
        val focus = remember { FocusRequester() }
        val bringIntoView = remember { BringIntoViewRequester() }
        val canCapture = enabled && !inFlight
        // Starts at 0, so a returnCount of 0 never triggers. Going 0→1 acts once, and later passes
        // at 1 do nothing.
        val handledReturn = remember { mutableIntStateOf(0) }
        LaunchedEffect(returnCount, canCapture) {
            // While capture is blocked the return is deferred, not dropped; canCapture is a key,
            // so the effect reruns when it turns true.
            if (returnCount <= handledReturn.intValue || !canCapture) return@LaunchedEffect
            // Waits one frame so the chip is laid out with its focus and bring-into-view modifiers
            // before they are used.
            withFrameNanos { }
            // Recorded only after the wait: if a key changes during it, the effect is cancelled
            // and the return stays unhandled, so it is retried.
            handledReturn.intValue = returnCount
            focus.requestFocus()
            bringIntoView.bringIntoView()
        }
        FilterChip(
            selected = path != null,
            onClick = launch,
            label = {
                Text(
                    stringResource(
                        if (path == null) R.string.expenses_receipt else R.string.expenses_receipt_attached,
                    ),
                )
            },
            modifier = Modifier
                .focusRequester(focus)
                .bringIntoViewRequester(bringIntoView)
                .testTag("inucar-expense-receipt"),
            enabled = canCapture,
            colors = expenseFilterChipColors(),
        )
    }
}
