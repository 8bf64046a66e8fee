/*
 * Renders the tuning screen's warm canvas. It shows a loading state, an error state with an
 * optional reset action, or the editor made of the photo section and the showroom console. The
 * editor reads and writes the MutableState holders bundled in InteriorTuningActions, so the photo
 * and the console share one look and one zone selection. The bottom bar scrolls with the content
 * or sits under it, depending on showBottomBar.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind

/**
 * Groups the collaborators, callbacks and state holders that the canvas reads and writes, so one
 * value reaches the composable instead of seventeen parameters. The holders belong to the caller;
 * this class only carries them.
 */
internal data class InteriorTuningActions(
    val fixture: InteriorFixture,
    val receipts: FileInteriorReceipts,
    val lookStore: InteriorLookStore,
    val onPhotoSelected: (InteriorPhoto) -> Unit,
    val loadingState: MutableState<Boolean>,
    val errorState: MutableState<Boolean>,
    val resetInProgressState: MutableState<Boolean>,
    val resetRequestState: MutableState<Boolean>,
    val checkedState: MutableState<Boolean>,
    val issueState: MutableState<InteriorIssue?>,
    val issueTypeState: MutableState<InteriorIssueType?>,
    val issueDetailState: MutableState<String?>,
    val lookState: MutableState<InteriorLook>,
    val selectionState: MutableState<InteriorConsoleSelection>,
    val zoneState: MutableState<InteriorConsoleZone?>,
    val pendingEditState: MutableState<Boolean>,
    val onShowDetails: () -> Unit,
)

// Warm canvas content of the tuning screen: the loading, error and editor states together
// with the photo section, the console and the bottom bar.
@Composable
private fun BoxScope.InteriorTuningWarmCanvasContent(
    scrollState: ScrollState,
    showBottomBar: Boolean,
    service: InteriorTryOnService?,
    state: InteriorTuningWarmState,
    actions: InteriorTuningActions,
    bottomBar: @Composable () -> Unit,
) {
    /**
     * The outer column caps the width at contentMaxWidth and centres it at the top of the
     * enclosing Box. The BoxScope receiver is what makes align available here.
     */
    Column(
        modifier = Modifier
            .widthIn(max = InUCarLayout.contentMaxWidth)
            .fillMaxSize()
            .align(Alignment.TopCenter)
    ) {
        // weight(1f) gives this scrolling column all the height left after the pinned bottom bar
        // below. The same scrollState goes to the console and its footer, so they can act on the
        // page scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
                .testTag("interior-tuning-root")
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l)
        ) {
            // Loading is tested before the error in the when below, so the error state only
            // appears once loading is no longer reported.
            val isLoading = !isLoaded(actions.loadingState)
            val stageError = isErrorShown(actions.errorState)
            when {
                isLoading -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.volna3_interior_loading_kit))
                stageError -> InUCarState(
                    kind = InUCarStateKind.Error,
                    body = stringResource(R.string.tryon_interior_pending_unreadable),
                    action = if (!isResetInProgress(actions.resetInProgressState) && service != null) {
                        // The click writes true through requestReset into resetRequestState and
                        // takes no other step here.
                        InUCarStateAction(stringResource(R.string.tryon_interior_reset_waiting)) { requestReset(actions.resetRequestState, true) }
                    } else {
                        null
                    }
                )

                else -> {
                    // isBusy is true while either an upload or a save is running.
                    InteriorPhotoSection(
                        photo = state.photo,
                        isReadOnly = state.isReadOnly,
                        isBusy = state.isUploading || state.isSaving,
                        onCheckedChange = { updateChecked(actions.checkedState, it) },
                        onPhotoSelected = { photo ->
                            if (!state.isReadOnly) {
                                // In read-only mode a picked photo is ignored. Otherwise it is
                                // forwarded first, and then the issue, issue type and issue detail
                                // holders are cleared together.
                                actions.onPhotoSelected(photo)
                                clearIssue(actions.issueState, actions.issueTypeState, actions.issueDetailState)
                            }
                        },
                        showroom = InteriorPhotoShowroom(
                            look = lookOf(actions.lookState),
                            selectedZone = selectionOf(actions.selectionState).highlightedZone?.let { highlighted ->
                                InteriorShowroomZone.entries.first { it.id == highlighted.id }
                            },
                            copy = showroomPhotoCopy,
                            onZoneSelected = { zone ->
                                if (!state.isReadOnly) {
                                    // A zone tapped on the photo is turned into the console zone
                                    // with the same id and applied through edit. Like the mapping
                                    // above, this throws if no id matches.
                                    setSelection(
                                        state = actions.selectionState,
                                        selection = selectionOf(actions.selectionState).edit(
                                            InteriorConsoleZone.entries.first { it.id == zone.id }
                                        )
                                    )
                                }
                            }
                        )
                    )
                    // The console gets the same look and selection holders as the photo section,
                    // so a change made in either place shows in both.
                    InteriorShowroomConsole(
                        look = lookOf(actions.lookState),
                        selection = selectionOf(actions.selectionState),
                        hasPhoto = state.photo != null,
                        canEdit = !state.isReadOnly,
                        scrollState = scrollState,
                        copy = showroomConsoleCopy,
                        activeSlot = { zone, option, selected, onClick ->
                            InteriorShowroomConsoleSlot(zone, option, selected, onClick)
                        },
                        onSelectionChange = { selection ->
                            if (!state.isReadOnly) {
                                // Console selection changes are dropped in read-only mode, the
                                // same as taps on the photo.
                                setSelection(actions.selectionState, selection)
                            }
                        },
                        onLookChange = remember(
                            state.isReadOnly,
                            actions.fixture,
                            actions.receipts,
                            actions.lookStore,
                            actions.pendingEditState
                        ) {
                            // remember rebuilds this handler only when isReadOnly, fixture,
                            // receipts, lookStore or pendingEditState change. The look and issue
                            // holders are not keys, so the handler keeps the holders it captured
                            // when it was last built.
                            consoleChangeHandler(
                                isReadOnly = state.isReadOnly,
                                lookState = actions.lookState,
                                issueState = actions.issueState,
                                issueTypeState = actions.issueTypeState,
                                issueDetailState = actions.issueDetailState,
                                fixture = actions.fixture,
                                receipts = actions.receipts,
                                lookStore = actions.lookStore,
                                pendingEditState = actions.pendingEditState
                            )
                        },
                        footer = {
                            InteriorConsoleExtras(
                                issueState = actions.issueState,
                                scrollState = scrollState,
                                onShowDetails = actions.onShowDetails,
                                issueTypeState = actions.issueTypeState,
                                zoneState = actions.zoneState,
                                issueDetailState = actions.issueDetailState
                            )
                        }
                    )
                }
            }
            // When showBottomBar is true, the bar is the last item in the scrolling column, so it
            // scrolls away with the content. It is hidden while the error state shows.
            if (showBottomBar && !stageError) bottomBar()
        }
        // When showBottomBar is false, the bar is drawn in its own padded column below the
        // weighted scroll area, so it stays fixed at the bottom. The error check is read again
        // here because stageError is scoped to the inner column.
        if (!showBottomBar && !isErrorShown(actions.errorState)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.s)
            ) {
                bottomBar()
            }
        }
    }
}
