/*
 * Builds the studio directory by appending items to a lazy grid in a fixed order, so the order on
 * screen follows the order of the calls. The header cards come first, then the receive date, the
 * selected studio and the invitation card when fromDevice is true. The load-state content comes
 * next, then the invitation footer when fromDevice is false, and finally the hidden studios entry.
 * The load state is read through studiosLoadState at each point that needs it.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import ru.rennono.inucar.R

// Adds the grid items of the studios directory: the header cards, the receive date, the selected
// studio, the invitation offer, the load status or the other studios and the hidden studios entry.
private fun LazyGridScope.addDirectoryItems(
    publicStudio: PublicStudio?,
    hasActiveTrialAuthorization: Boolean,
    fromDevice: Boolean,
    includedStudios: List<PublicStudio>,
    onCrossNavigation: () -> Unit,
    focusManager: FocusManager,
    haptics: HapticFeedback,
    viewModel: StudiosViewModel,
    crossColumns: Int,
    onFirstCountdownComplete: () -> Unit,
    onBackgroundCountdownComplete: () -> Unit,
    currentTrialClient: State<*>,
    selectedStudioId: State<*>,
    trialBindingInFlightStudioId: State<*>,
    loadState: State<StudiosLoad<List<PublicStudio>>>,
    trialRecord: StudioTrialRecord,
    filtersActive: Boolean,
    hiddenStudios: State<Set<String>>,
) {
    // A span of maxLineSpan makes the item fill a whole row whatever crossColumns is, and the
    // other single cards below do the same.
    item(span = { GridItemSpan(maxLineSpan) }) {
        studioDirectoryCards(
            onCrossNavigation,
            focusManager,
            haptics,
            viewModel,
            crossColumns,
            onFirstCountdownComplete,
            onBackgroundCountdownComplete,
            currentTrialClient,
            selectedStudioId,
            trialBindingInFlightStudioId
        )
    }
    (studiosLoadState(loadState) as? StudiosLoad.Ready)?.receivedAt?.let { receivedAt ->
        item(key = "studios-date", span = { GridItemSpan(maxLineSpan) }) {
            StudioReceivedAt(receivedAt)
        }
    }
    // The selected studio is pinned above the list, keyed by its publicId.
    if (publicStudio != null) {
        item(key = publicStudio.publicId, span = { GridItemSpan(maxLineSpan) }) {
            SelectedStudioCard(publicStudio, viewModel, focusManager, haptics)
        }
    }
    // The invitation is shown either above or below the studio list.
    if (hasActiveTrialAuthorization && fromDevice) {
        // This card and the footer share the key "studio-invitation", and the opposite fromDevice
        // conditions ensure at most one of them is added.
        item(key = "studio-invitation", span = { GridItemSpan(maxLineSpan) }) {
            StudioInvitationCard(trialRecord, viewModel)
        }
    }
    when (val load = studiosLoadState(loadState)) {
        StudiosLoad.Loading -> item(span = { GridItemSpan(maxLineSpan) }) {
            StudiosLoadingIndicator()
        }
        is StudiosLoad.Failed -> item(span = { GridItemSpan(maxLineSpan) }) {
            StudioStatus(R.string.studios_directory_error_title, load.error.message, onFirstCountdownComplete)
        }
        is StudiosLoad.Ready -> if (includedStudios.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                StudioStatus(
                    R.string.studios_empty,
                    if (filtersActive) R.string.studios_empty_filters else R.string.studios_empty_catalog
                )
            }
        } else {
            // The selected studio is filtered out so it does not appear twice, because Compose
            // lazy layouts reject duplicate keys.
            items(
                includedStudios.filter { it.publicId != publicStudio?.publicId },
                key = { it.publicId }
            ) { studio ->
                DirectoryStudioCard(studio, viewModel, focusManager, haptics)
            }
        }
    }
    if (hasActiveTrialAuthorization && !fromDevice) {
        item(key = "studio-invitation", span = { GridItemSpan(maxLineSpan) }) {
            StudioInvitationFooter(trialRecord, viewModel)
        }
    }
    // The hidden studios entry appears only when the load is Ready and at least one studio is
    // hidden, so Loading and Failed never show it.
    if (studiosLoadState(loadState) is StudiosLoad.Ready && hiddenStudioIds(hiddenStudios).isNotEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            HiddenStudiosEntry(viewModel, hiddenStudios)
        }
    }
}
