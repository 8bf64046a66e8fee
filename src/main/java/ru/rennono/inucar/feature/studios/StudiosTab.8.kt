/*
 * Holds private helpers for the studios screens: readers that return the current value of a
 * Compose State, and restart functions that call StudioDirectoryCard, StudioSearchField,
 * StudioSearchPanel, StudiosDirectory and StudiosTab again. Each restart helper forwards its
 * arguments in their original order, places the composer just before the change masks, and passes
 * a change mask refreshed through updateChangedFlags. The Suppress annotation lets the file reach
 * updateChangedFlags, which the Compose runtime does not expose publicly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.rennono.inucar.feature.studios

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

// Small readers that unwrap composable state values, and restart helpers that re-run the
// studio composables with updated change flags.
private fun readTrialSession(state: State<StudioTrialSession?>): StudioTrialSession? = state.value

/**
 * When called during composition, reading value records the read, so the calling composable
 * recomposes when this state changes.
 */
private fun readSearchQuery(state: State<String>): String = state.value

private fun readSuggestions(state: State<ArrayList<String>>): ArrayList<String> = state.value

private fun readTrialState(state: State<StudioTrialState>): StudioTrialState = state.value

private fun readStudiosTabText(state: State<String>): String = state.value

private fun readStudiosLoad(state: State<StudiosLoad<PublicStudio>>): StudiosLoad<PublicStudio> = state.value

private fun readSelectedStudio(state: State<PublicStudio?>): PublicStudio? = state.value

private fun readDirectoryQuery(state: State<String>): String = state.value

private fun readDirectoryRegion(state: State<String>): String = state.value

private fun readDirectoryLoad(state: State<StudiosLoad<List<PublicStudio>>>): StudiosLoad<List<PublicStudio>> = state.value

private fun readNearbyState(state: State<NearbyState>): NearbyState = state.value

private fun readDirectoryFlag(state: State<Boolean>): Boolean = state.value

private fun readFavourites(state: State<Set<String>>): Set<String> = state.value

private fun restartStudioDirectoryCard(
    studio: PublicStudio,
    api: StudiosApi,
    flag: Boolean,
    onClick: () -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer?,
    force: Int
): Unit {
    // Setting the lowest bit of the change mask marks the call as forced, so the card body runs
    // instead of being skipped, and updateChangedFlags then adjusts the remaining bits. The
    // defaults mask is forwarded unchanged.
    StudioDirectoryCard(studio, api, flag, onClick, composer, updateChangedFlags(changed or 1), defaults)
    return Unit
}

private fun restartStudioSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    first: Int,
    second: Int,
    onAction: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer?,
    force: Int
): Unit {
    // StudioSearchField takes no defaults mask, so only the refreshed change mask follows the
    // composer.
    StudioSearchField(query, onQueryChange, first, second, onAction, modifier, composer, updateChangedFlags(changed or 1))
    return Unit
}

private fun restartStudioSearchPanel(
    query: String,
    region: String,
    onQueryChange: (String) -> Unit,
    onRegionChange: (String) -> Unit,
    nearby: NearbyState,
    directoryOpen: Boolean,
    onOpenDirectory: () -> Unit,
    onNearby: () -> Unit,
    changed: Int,
    composer: Composer?,
    force: Int
): Unit {
    // Arguments keep StudioSearchPanel's parameter order, with the composer inserted before the
    // forced change mask.
    StudioSearchPanel(
        query,
        region,
        onQueryChange,
        onRegionChange,
        nearby,
        directoryOpen,
        onOpenDirectory,
        onNearby,
        composer,
        updateChangedFlags(changed or 1)
    )
    return Unit
}

private fun restartStudiosDirectory(
    model: StudiosViewModel,
    gridState: LazyGridState,
    record: StudioTrialRecord,
    flag: Boolean,
    onAction: () -> Unit,
    modifier: Modifier,
    onClose: () -> Unit,
    changed: Int,
    composer: Composer?,
    force: Int
): Unit {
    // Same forced-mask pattern; modifier and onClose stay in the callee's positions around the
    // composer.
    StudiosDirectory(model, gridState, record, flag, onAction, modifier, onClose, composer, updateChangedFlags(changed or 1))
    return Unit
}

private fun restartStudiosTab(
    modifier: Modifier,
    onEvent: (String) -> Unit,
    onBack: () -> Unit,
    firstText: String,
    secondText: String,
    firstFlag: Boolean,
    content: (Composer?, Int) -> Unit,
    secondFlag: Boolean,
    onAction: () -> Unit,
    optionalFlag: Boolean?,
    thirdFlag: Boolean,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer?,
    force: Int
): Unit {
    // StudiosTab has more parameters than one change mask can describe, so it takes two masks.
    // Only the first gets the forced bit, because that bit is read from the first mask. The second
    // mask passes only through updateChangedFlags, and defaults passes through unchanged.
    StudiosTab(
        modifier,
        onEvent,
        onBack,
        firstText,
        secondText,
        firstFlag,
        content,
        secondFlag,
        onAction,
        optionalFlag,
        thirdFlag,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
    return Unit
}
