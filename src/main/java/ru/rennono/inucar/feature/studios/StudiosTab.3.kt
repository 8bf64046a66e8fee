/*
 * Builds three grid-item composables for the studios directory, each an extension of
 * LazyGridItemScope that reads from and calls into a shared StudiosViewModel. The header shows
 * title and intro text, an optional messages button and a search panel whose edits go straight to
 * the view model. Studio and trial items delegate to StudioDirectoryCard and StudioJoinCard.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Header of the studios directory grid: title, intro, optional messages button and the search panel.
@Composable
private fun LazyGridItemScope.StudiosDirectoryHeaderContent(onMessagesClick: (() -> Unit)?, focus: FocusManager, haptic: HapticFeedback, model: StudiosViewModel, itemCount: Int, onRequestNearby: () -> Unit, nearbyAction: () -> Unit, queryState: State<String>, regionState: State<String>, nearbyStateHolder: State<NearbyState>) {
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        Text(
            text = stringResource(R.string.studios_title),
            style = InUCarType.display,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            text = stringResource(R.string.studios_intro),
            style = InUCarType.support,
            color = InUCarPalette.secondaryText,
        )
        // The button is left out entirely when no callback is supplied, rather than shown
        // disabled.
        if (onMessagesClick != null) {
            val messagesLabel = stringResource(R.string.studios_messages)
            InUCarButton(
                text = messagesLabel,
                onClick = {
                    focus.clearFocus()
                    haptic.performHapticFeedback(HapticFeedbackType.KeyboardTap)
                    onMessagesClick()
                },
                modifier = Modifier.fillMaxWidth(),
                style = InUCarButtonStyle.Secondary,
            )
        }

        // The three holders are read here by delegation, so a change in any of them recomposes
        // this header.
        val query by queryState
        val region by regionState
        val nearbyState by nearbyStateHolder
        // The hint appears only when itemCount is above one: 0 or 1 hides it, 2 shows it. The
        // toggle hands nearbyAction to model.toggleNearby rather than invoking it here.
        StudioSearchPanel(
            query = query,
            region = region,
            onQueryChange = model::onQueryChanged,
            onRegionChange = model::onRegionChanged,
            state = nearbyState,
            showNearbyHint = itemCount > 1,
            onRequestNearby = onRequestNearby,
            onToggleNearby = { model.toggleNearby(nearbyAction) },
        )
    }
}

@Composable
private fun LazyGridItemScope.StudiosDirectoryStudioItem(studio: PublicStudio, model: StudiosViewModel, focus: FocusManager, haptic: HapticFeedback) {
    // Distance is always shown; a tap clears focus, gives a ContextClick haptic, then opens the
    // studio by its publicId.
    StudioDirectoryCard(
        studio = studio,
        api = model.api,
        showDistance = true,
        onClick = {
            focus.clearFocus()
            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
            model.openStudio(studio.publicId)
        },
    )
}

@Composable
private fun LazyGridItemScope.StudiosDirectoryTrialItem(record: StudioTrialRecord, model: StudiosViewModel) {
    // Joining adds no focus clearing or haptic feedback of its own.
    StudioJoinCard(record = record, onJoin = model::onJoin)
}
