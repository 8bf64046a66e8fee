/*
 * Builds the body of the expense quick-add sheet inside a width- and height-aware box, choosing
 * between a stacked or side-by-side top row and between two ways of scrolling the fields. Font
 * scale, width and height are read once per composition and decide every layout branch. A preview
 * key handler on the outer column sees key events before the focused text fields do. The caller
 * supplies the header, field groups and footer as composable slots, plus the scroll states and the
 * amount field's focus requester.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing

// Lays out the sheet's header, scrolling fields and footer according to the available width and height.
@Composable
internal fun BoxWithConstraintsScope.ExpenseQuickAddSheetBoxContent(
    isSaving: Boolean,
    amountText: MutableState<String>,
    noteText: MutableState<String>,
    primaryScroll: ScrollState,
    fieldsModifier: Modifier,
    receiptCapture: ExpenseReceiptCapture,
    onPickReceipt: () -> Unit,
    receiptState: MutableState<ExpenseReceiptPickState?>,
    headerContent: @Composable () -> Unit,
    primaryFields: @Composable () -> Unit,
    detailFields: @Composable () -> Unit,
    detailsScroll: ScrollState,
    footer: @Composable () -> Unit,
    amountFocus: FocusRequester
) {
    // On a tall screen at normal font scale the fields get their own bounded
    // scrolling area; otherwise they scroll together with the header.
    val fontScale = LocalDensity.current.fontScale
    // A font scale at or above the shared threshold turns off both the two-column top row and the
    // separately bounded fields area.
    val isLargeFont = fontScale >= InUCarLayout.verticalFontScale
    // Side-by-side layout also needs the box to be at least the entry minimum width.
    val isTwoColumn = !isLargeFont && maxWidth >= InUCarLayout.entryMinimumWidth
    // True for heights of 640dp and up, so this flag selects the bounded fields area on taller
    // screens, not shorter ones.
    val isCompactHeight = maxHeight >= 640.dp && !isLargeFont
    // Caps the lower fields block; a box 800dp tall gives a 520dp cap.
    val comfortablePrimaryMaxHeight = maxHeight * 0.65f
    val detailsModifier = Modifier
        .widthIn(max = InUCarLayout.contentMaxWidth)
        .fillMaxSize()
        .padding(horizontal = InUCarSpacing.pageInset)
    // The lambda reads the amount and note state values when each key arrives, so typing does not
    // need to rebuild it. Escape is never consumed. Plain Enter is consumed only when saving is
    // idle and both texts are non-blank, which keeps it from reaching the focused field.
    // Shift+Enter and every other key pass through.
    val handleQuickAddKey = remember(isSaving, amountText, noteText) {
        { event: KeyEvent ->
            if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) false
            else if (
                !isSaving &&
                event.key == Key.Enter &&
                event.type == KeyEventType.KeyDown &&
                amountText.value.isNotBlank() &&
                noteText.value.isNotBlank() &&
                !event.isShiftPressed
            ) true
            else false
        }
    }
    Column(
        modifier = detailsModifier
            .onPreviewKeyEvent(handleQuickAddKey),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val receiptSection: @Composable () -> Unit = { ExpenseReceiptSection(receiptCapture, onPickReceipt, isSaving, receiptState) }
        // On narrow or large-font layouts the receipt section sits above the label; otherwise they
        // share a row and the label is centred in the remaining width.
        if (!isTwoColumn) {
            receiptSection()
            QuickAddLabel()
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                receiptSection()
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) { QuickAddLabel() }
            }
        }
        // Weight 1 gives this scrolling column all height left over after the top row and the
        // lower block.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(primaryScroll),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            horizontalAlignment = Alignment.Start
        ) {
            headerContent()
            // Without the bounded area, the fields scroll with the header and only the footer
            // stays below.
            if (!isCompactHeight) Column(modifier = fieldsModifier, verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s), horizontalAlignment = Alignment.Start) {
                primaryFields()
                detailFields()
            }
        }
        if (isCompactHeight) {
            Column(
                modifier = fieldsModifier
                    .fillMaxWidth()
                    .heightIn(max = comfortablePrimaryMaxHeight),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A weight with fill off lets the primary fields shrink and scroll within the cap,
                // while the detail fields and footer keep their natural height beneath them.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .verticalScroll(detailsScroll),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    horizontalAlignment = Alignment.Start
                ) { primaryFields() }
                detailFields()
                footer()
            }
        } else Box(
            modifier = fieldsModifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) { footer() }
    }
    // Keyed on Unit, this focus request runs once when the content enters composition rather than
    // on every recomposition.
    LaunchedEffect(Unit) { requestAmountFocus(amountFocus) }
}
