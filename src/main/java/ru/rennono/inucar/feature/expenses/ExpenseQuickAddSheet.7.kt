/*
 * Builds pieces of the expense quick-add sheet: a close button, a duplicate warning and a
 * selectable input chip. The close button does not close anything itself; its click handler is
 * built by rememberCloseButtonAction, which forwards capture, onClose and closeState to
 * closeSheet. The warning picks its header from the duplicates count and lists the separate
 * warnings strings below it. The chip shows either its value or its label, and screen readers hear
 * both together.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.service.ServiceHost
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun ExpenseCloseButton(
    enabled: Boolean,
    capture: ExpenseReceiptCapture,
    closeState: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // The enabled flag only gates clicks, while the remembered handler keeps one lambda across
    // recompositions.
    InUCarButton(
        text = stringResource(R.string.expenses_close),
        onClick = rememberCloseButtonAction(
            capture = capture,
            closeState = closeState,
            onClose = onClose,
        ),
        enabled = enabled,
        style = InUCarButtonStyle.Text,
    )
}

@Composable
internal fun ExpenseDuplicateWarning(
    warnings: List<String>,
    duplicates: List<ExpenseDuplicate>,
) {
    // Vertical scrolling keeps every warning reachable when the list is longer than the available
    // space.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header depends on duplicates, not warnings: exactly one duplicate selects the
        // singular text, and zero or two or more select the plural text.
        Text(
            text = stringResource(
                if (duplicates.size == 1) R.string.expenses_duplicate_one
                else R.string.expenses_duplicate_many,
            ),
        )
        warnings.forEach { warning -> Text(text = warning) }
        Text(text = stringResource(R.string.expenses_duplicate_tail))
    }
}

@Composable
internal fun ExpenseInputChip(
    labelId: Int,
    value: String?,
    selected: Boolean,
    style: TextStyle = InUCarType.dataMedium,
    onClick: () -> Unit,
) {
    val title = stringResource(id = labelId)
    // A value of "1200" is spoken as expenses_field_voice filled with the title and "1200". A null
    // value falls back to the bare title, which matches the visible text.
    val voiceLabel = value?.let {
        stringResource(R.string.expenses_field_voice, title, it)
    } ?: title
    // The chip announces label and value together; the inner text is hidden from accessibility.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                text = value ?: title,
                style = style,
                modifier = Modifier.clearAndSetSemantics {},
            )
        },
        modifier = Modifier.semantics { contentDescription = voiceLabel },
        colors = expenseFilterChipColors(),
    )
}

/**
 * The lambda is rebuilt only when capture or onClose changes, so closeState is the instance seen
 * when those keys last changed.
 */
@Composable
private fun rememberCloseButtonAction(
    capture: ExpenseReceiptCapture,
    closeState: MutableState<Boolean>,
    onClose: () -> Unit,
) = remember(capture, onClose) {
    { closeSheet(capture, onClose, closeState) }
}
