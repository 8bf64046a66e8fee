/*
 * Renders one road paper, a policy or a registration, as a scrollable header above an optional
 * share button and a preview area. Both attachment slots are always read through readPaper, and
 * both reads take the same refresh counter, so a retry from any preview passes a new value to
 * both. A policy gets a single preview that prefers the back slot's bytes. A registration gets a
 * fixed two-page pager whose filter chips and swipes share one pager state.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.blobs.blobMime
import ru.rennono.inucar.ui.design.InUCarSpacing

@Composable
internal fun RoadDocumentView(type: RoadType, paper: RoadPaper, repository: PapersRepository) {
    ReadablePaperWindow()
    var refresh by remember { mutableIntStateOf(0) }
    // A policy is shown as one paper; registration as its front and back pages, one page at a time.
    val front = paper.attachment(type.slots[0])
    val back = paper.attachment(type.slots[1])
    // refresh is passed into every read, so incrementing it from onRetry hands readPaper a new
    // value for both slots.
    val frontRead = readPaper(repository, front, refresh)
    val backRead = readPaper(repository, back, refresh)
    val frontPage = frontRead.bytes
    val backPage = backRead.bytes
    val context = LocalContext.current

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        Column(
            Modifier.weight(0.48f).fillMaxWidth().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RoadNumber(type, paper, true)
            if (type == RoadType.POLICY) {
                (
                    paper.fields.textAt("insurer")
                        ?.takeIf { it.isNotBlank() }
                        ?.let { insurer -> Text(insurer) }
                )
                paper.fields.dateAt("endDate")?.let { date -> Text(stringResource(R.string.papers_policy_end_line, date.paperDate())) }
            }
        }
        // Only a policy stored as a PDF gets a share button.
        val policyPreviewBytes = backPage ?: frontPage
        val policyPdf = policyPreviewBytes?.takeIf { blobMime(it) == "application/pdf" }
        if (type == RoadType.POLICY && policyPdf != null) {
            PaperShareButton("application/pdf", "pdf") { target -> target.writeBytes(policyPdf) }
        }
        // A registration is shared as one combined PDF, front then back, and only once both pages
        // have loaded; with either missing no button appears.
        if (type == RoadType.REGISTRATION && frontPage != null && backPage != null) {
            PaperShareButton("application/pdf", "pdf") { target ->
                writeCombinedPaperPdf(context, listOf(frontPage, backPage), target)
            }
        }

        // With both slots empty nothing is drawn below the header and share area.
        if (front != null || back != null) {
            if (type == RoadType.POLICY) {
                // The spinner shows only while neither slot has bytes and at least one read is
                // still loading; once one slot has bytes it is shown while the other may still be
                // pending.
                PaperPreview(
                    bytes = backPage ?: frontPage,
                    tapToView = true,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    loading = frontPage == null && backPage == null && (frontRead.loading || backRead.loading),
                    onRetry = { refresh++ },
                )
            } else {
                // Opens on a page that has an attachment: front null with back set gives startPage
                // 1, and both set gives 0.
                val startPage = if (front != null) 0 else 1
                // The page count is always 2, so an empty slot still gets its own page.
                val state = rememberPagerState(initialPage = startPage, pageCount = { 2 })
                val pageScope = rememberCoroutineScope()
                val haptic = LocalHapticFeedback.current
                FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    listOf(
                        R.string.papers_registration_front,
                        R.string.papers_registration_back,
                    ).forEachIndexed { page, title ->
                        FilterChip(
                            selected = state.currentPage == page,
                            onClick = {
                                if (state.currentPage != page) {
                                    // Tapping the chip of the page already shown does nothing;
                                    // otherwise it buzzes and animates there, and both chips'
                                    // selection follows state.currentPage.
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    pageScope.launch { state.animateScrollToPage(page) }
                                }
                            },
                            label = { Text(stringResource(title)) },
                        )
                    }
                }
                HorizontalPager(state = state, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
                    val read = if (page == 0) frontRead else backRead
                    // Each page uses its own slot's read, and tapToView is off for a slot with no
                    // attachment.
                    PaperPreview(
                        bytes = read.bytes,
                        tapToView = if (page == 0) front != null else back != null,
                        modifier = Modifier.fillMaxSize(),
                        loading = read.loading,
                        onRetry = { refresh++ },
                    )
                }
            }
        }
    }
}
