/*
 * Wraps the Material 3 modal bottom sheet in the app's shape, colors and spacing, with a scrolling
 * column inside. The column's first child is the title text, and the caller's content follows it.
 * The same title string is set twice: as the sheet's pane title for accessibility services and as
 * a heading node on the visible text. Because the partially expanded state is skipped, the sheet
 * opens straight at full height.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics

/**
 * A modal sheet that opens fully expanded, with the title as its heading and pane title. Swipe,
 * scrim tap and back all go through onDismissRequest.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InUCarBottomSheet(
    onDismissRequest: () -> Unit,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the two top corners get InUCarRadius.large; the bottom corners stay square.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = Modifier.semantics { paneTitle = title },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = InUCarRadius.large, topEnd = InUCarRadius.large),
        containerColor = InUCarPalette.elevated,
        contentColor = InUCarPalette.primaryText,
        scrimColor = InUCarPalette.scrim,
    ) {
        // verticalScroll lets content taller than the sheet scroll inside it. The padding comes
        // after the scroll modifier, so it scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.l),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        ) {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                color = InUCarPalette.primaryText,
                style = InUCarType.title,
            )
            // content runs in this Column's ColumnScope, so its children sit below the title and
            // are spaced by InUCarSpacing.m like the title.
            content()
        }
    }
}
