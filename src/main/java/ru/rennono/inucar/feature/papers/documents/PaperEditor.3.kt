package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing

/**
 * Shared save bookkeeping: every editor write toggles the in-flight flag, gives a haptic tick and
 * calls [onDone] on success, and marks the draft as failed when the write throws.
 */
internal fun writeDraft(
    scope: CoroutineScope,
    draft: PaperDraft,
    haptics: HapticFeedback,
    onDone: () -> Unit,
    block: suspend () -> Unit,
) {
    // Both flags are set before launching, so the UI shows the write in flight at once and a
    // failure from an earlier attempt is cleared.
    draft.saveFailed = false
    draft.saving = true
    scope.launch {
        try {
            block()
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onDone()
        } catch (cancelled: CancellationException) {
            // Scope teardown, not a failure: let structured concurrency unwind. The finally below
            // still clears the in-flight flag before this propagates.
            throw cancelled
        } catch (throwable: Exception) {
            // The exception is swallowed and this flag is its only trace. Errors that are not
            // Exceptions still propagate.
            draft.saveFailed = true
        } finally {
            draft.saving = false
        }
    }
}

@Composable
internal fun DateToggle(labelRes: Int, draft: PaperDraft) {
    // The whole row is the touch target; the Switch only mirrors the state.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = InUCarLayout.minimumTarget)
                .toggleable(
                    value = draft.dateKnown,
                    role = Role.Switch,
                    onValueChange = { draft.dateKnown = it },
                ),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the label all leftover width, which pushes the Switch to the end of the
        // row.
        Text(stringResource(labelRes), modifier = Modifier.weight(1f))
        // A null onCheckedChange keeps the Switch from handling taps itself, so the row's
        // toggleable is the only action and one tap flips the state once.
        Switch(checked = draft.dateKnown, onCheckedChange = null)
    }
}

// Saves the edited paper, order or warranty through the repository.
internal class SaveDraftAction(
    private val draft: PaperDraft,
    private val repository: PapersRepository,
    private val importedNote: String,
) : suspend () -> Unit {
    override suspend fun invoke() = draft.save(repository, importedNote)
}

// Removes the stored warranty or road paper the draft was opened on.
internal class RemovePaperAction(
    private val repository: PapersRepository,
    private val draft: PaperDraft,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val type = draft.type
        if (type == null) repository.removeWarranty(checkNotNull(draft.order)) else repository.deleteRoad(type, checkNotNull(draft.road))
    }
}
