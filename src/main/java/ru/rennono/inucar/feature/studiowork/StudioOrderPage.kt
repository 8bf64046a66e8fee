/*
 * Lays out a workspace page on the warm canvas. The page splits the height between a scrolling
 * area and an optional bottom bar. Both are limited to the same maximum width and are centred
 * horizontally.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

// A workspace page: content scrolls in a column of at most contentMaxWidth, centred at the top;
// trailingControl sits at the end above it and bottomBar stays pinned below the scroll.
// bottomModifier wraps the scroll (the keyboard dismissal of the order editor).
@Composable
fun StudioOrderPage(
    modifier: Modifier = Modifier,
    contentMaxWidth: Dp = InUCarLayout.contentMaxWidth,
    trailingControl: (@Composable () -> Unit)? = null,
    bottomModifier: Modifier = Modifier,
    bottomBar: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    StudioOrderCanvas(modifier) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the scroll all the height the bar leaves, so the bar stays visible
            // however long the content is.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(bottomModifier)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // widthIn then fillMaxWidth fills the screen width up to contentMaxWidth; on a
                // wider screen the column stays at that width, centred.
                Column(
                    Modifier
                        .widthIn(max = contentMaxWidth)
                        .fillMaxWidth()
                        .padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.m),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
                ) {
                    // The trailing control is the first item of the column, so it scrolls with the
                    // content.
                    if (trailingControl != null) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { trailingControl() }
                    }
                    content()
                }
            }
            // Without a bottomBar the scroll takes the full height.
            if (bottomBar != null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.m),
                    contentAlignment = Alignment.Center,
                ) {
                    // The bar's content width is capped the same way as the page column, so the
                    // two line up.
                    Box(Modifier.widthIn(max = contentMaxWidth).fillMaxWidth()) { bottomBar() }
                }
            }
        }
    }
}

// The warm background of a workspace page, filling the space it is given.
@Composable
fun StudioOrderCanvas(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    InUCarWarmCanvas(modifier.fillMaxSize()) { content() }
