/*
 * Chooses which studio screen to show from the current page and the selected title, and wires each
 * screen to the shared view model and the caller's callbacks. A null page means the directory or a
 * studio's detail, and a non-null page selects one of the flow screens. Most branches receive the
 * same width-capped modifier.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.rennono.inucar.feature.studiowork.chat.StudioChatInbox
import ru.rennono.inucar.ui.design.InUCarLayout

// Content of the studios tab's box: picks the screen for the current studio page and
// passes the matching view model and callbacks to it.
@Composable
private fun StudiosTabContent(page: StudioPage?, model: StudiosViewModel, onBack: () -> Unit, state: StudioTrialState, sessionKey: String, record: StudioTrialRecord, onRetry: () -> Unit, gridState: LazyGridState, showBanner: Boolean, onAddStudio: () -> Unit, onRefresh: () -> Unit, studioId: String, onBookingSelected: (String) -> Unit, onPreviewClick: (PublicStudio, Rect) -> Unit, selectedTitle: String?) {
    // Top-center alignment keeps the width-capped page centred horizontally on wide windows.
    Box(
        contentAlignment = Alignment.TopCenter,
    ) {
        // The directory root gets a wider layout than the other pages.
        val contentWidth = if (page == null && selectedTitle == null) 1100.dp else InUCarLayout.contentMaxWidth
        // Because widthIn comes before fillMaxSize, the page fills the box only up to
        // contentWidth.
        val pageModifier = Modifier
            .widthIn(max = contentWidth)
            .fillMaxSize()
        when (page) {
            null -> {
                // With no page open, a non-null selectedTitle switches from the directory grid to
                // that studio's detail.
                if (selectedTitle == null) {
                    StudiosDirectory(model, gridState, record, showBanner, onAddStudio, pageModifier, onRefresh)
                } else {
                    // Detail and preview are collected only in this branch, and collection pauses
                    // while the lifecycle is below STARTED.
                    val detail by model.detail.collectAsStateWithLifecycle()
                    val preview by model.preview.collectAsStateWithLifecycle()
                    StudioDetailScreen(
                        state = detail,
                        previewStudio = preview,
                        studioId = studioId,
                        api = model.api,
                        onItemSelected = onBookingSelected,
                        onPreviewClick = onPreviewClick,
                        onBack = onBack,
                        onEdit = model::openEditForm,
                        onBookingDetail = model::openBookingDetail,
                        modifier = pageModifier,
                    )
                }
            }
            StudioPage.Tariffs -> {
                val tariffName by model.tariff.collectAsStateWithLifecycle()
                // valueOf needs the stored name to match a StudioTariff constant exactly, or it
                // throws IllegalArgumentException.
                val tariff = StudioTariff.valueOf(tariffName)
                StudioTariffsScreen(tariff, { model.chooseTariff(it) }, { model.openPage(StudioPage.Compare) }, { model.openTariffDetail(it) }, onBack, pageModifier)
            }
            StudioPage.Compare -> StudioCompareScreen(onBack, pageModifier)
            StudioPage.TrialForm -> {
                // The effect restarts, cancelling the previous run, whenever the session,
                // sessionKey or sending flag changes, so ensureTrial runs again for each new
                // combination.
                LaunchedEffect(state.session, sessionKey, state.sending) {
                    model.ensureTrial(state.session)
                }
                StudioTrialFormScreen(state, state.ready, onBack, pageModifier, model::submitTrial, model::cancelTrialSending)
            }
            // The status screen's two forward actions lead to the Inside page and the Tariffs
            // page.
            StudioPage.TrialStatus -> StudioTrialStatusScreen(record, { model.openPage(StudioPage.Inside) }, { model.openPage(StudioPage.Tariffs) }, onRetry, onBack, pageModifier)
            StudioPage.Inside -> StudioInsideScreen(onBack, pageModifier)
            // The chat inbox gets neither pageModifier nor the width cap.
            StudioPage.Chat -> StudioChatInbox(null, onBack = onBack, approved = true)
        }
    }
}
