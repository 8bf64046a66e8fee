/*
 * Gives screens a shared page shell: the caller's ColumnScope lambda is handed straight to a
 * Column inside InUCarWarmCanvas, so children get the page inset, a fixed gap between them and
 * scrolling without building their own container.
 */
package ru.rennono.inucar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

// Garage design page: a warm canvas with a scrollable, width-limited column
// that places the supplied content in a vertical stack.
@Composable
fun GarageDesignPage(content: @Composable ColumnScope.() -> Unit) {
    InUCarWarmCanvas(Modifier.fillMaxSize()) {
        // Modifier order matters here: widthIn comes before fillMaxSize, so the column fills the
        // screen only up to contentMaxWidth, and TopCenter then centres it on wide screens.
        // Scrolling is applied before padding, so the inset moves with the content instead of
        // staying fixed at the edges.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}
