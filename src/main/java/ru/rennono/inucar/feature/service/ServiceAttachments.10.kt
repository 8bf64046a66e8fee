/*
 * Renders a multi-page attachment document as a vertical pager whose pages each load their bitmap
 * asynchronously through attachmentPdfPage, keyed on the document renderer and page index. Each
 * page shows a loading indicator, a zoomable image or an unavailable state with the given action
 * and failure. Under the pager, a navigation row reads the pager's settled page and scrolls it
 * through a coroutine scope remembered with the composition.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarType

// Shows the PDF pages of an attachment in a vertical pager, with a page counter
// and previous and next buttons when there is more than one page.
@Composable
private fun AttachmentPdfPages(
    document: AttachmentPreviewState.Document,
    action: InUCarStateAction?,
    openingOriginal: Boolean,
    failure: OriginalOpenFailure?,
) {
    // The pager reads the count lambda when it needs the page count, so a changed document.pages
    // is picked up without recreating the state.
    val pagerState = rememberPagerState { document.pages }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        VerticalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { index ->
            key(document.renderer) {
                // Starts as null, which shows loading, and reloads when the renderer or index
                // changes; the Result carries load failures to the branch below.
                val pageData by produceState<Result<AttachmentPdfPage>?>(
                    initialValue = null,
                    key1 = document.renderer,
                    key2 = index,
                ) {
                    value = attachmentPdfPage(document, index)
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    val currentPage = pageData
                    // The && binds before ||, so loading also shows when a page failed while the
                    // original is being opened, instead of the unavailable state.
                    if (currentPage == null || currentPage.isFailure && openingOriginal) {
                        AttachmentPreviewLoading()
                    } else {
                        // A successful page becomes an image described by its page label plus the
                        // page text when it has any, joined by a newline; for example, index 0 of
                        // 3 gives the label for page 1 of 3. A failed page yields null here and
                        // falls through to the unavailable state.
                        currentPage.getOrNull()?.let { page ->
                            AttachmentZoomImage(
                                bitmap = page.bitmap,
                                contentDescription = listOfNotNull(
                                    stringResource(R.string.service_paper_page, index + 1, document.pages),
                                    page.text,
                                ).joinToString("\n"),
                            )
                        } ?: AttachmentPreviewUnavailable(
                            action = action,
                            openFailure = failure,
                        )
                    }
                }
            }
        }
        // A single-page document gets no navigation row.
        if (document.pages > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(InUCarPalette.raised)
                    .padding(horizontal = InUCarSpacing.m),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The settled page changes only after a scroll finishes, so the counter and
                // buttons do not update mid-swipe, and each click targets a neighbour of that
                // page.
                val page = pagerState.settledPage
                // Each button's enabled check keeps the target inside 0 to pages minus 1; with 3
                // pages, previous is off on page 0 and next is off on page 2.
                IconButton(
                    onClick = { scope.launch { pagerState.animateScrollToPage(page - 1) } },
                    enabled = page > 0,
                ) { Icon(Icons.Default.NavigateBefore, contentDescription = null) }
                Text(
                    text = stringResource(R.string.service_paper_page, page + 1, document.pages),
                    modifier = Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = false) {
                            // Page changes are announced to accessibility services without
                            // interrupting current speech.
                            liveRegion = LiveRegionMode.Polite
                        },
                    textAlign = TextAlign.Center,
                    style = InUCarType.dataSmall,
                )
                IconButton(
                    onClick = { scope.launch { pagerState.animateScrollToPage(page + 1) } },
                    enabled = page < document.pages - 1,
                ) { Icon(Icons.Default.NavigateNext, contentDescription = null) }
            }
        }
    }
}
