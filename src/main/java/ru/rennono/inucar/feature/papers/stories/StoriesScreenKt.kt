/*
 * Compose pieces for the stories screen: small getters and setters over Compose state, back
 * navigation over StoryRoute, a guarded launcher for repository actions, a card for a trashed
 * story with a restore button, and a storage card that loads the archive size in the background. A
 * shared running flag and error state link storyPathRun to the buttons. While an action runs,
 * restore buttons that read the same flag are disabled and further runs are dropped. A failure
 * stores a string resource id in error for the caller to show.
 */
package ru.rennono.inucar.feature.papers.stories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import android.content.Context
import android.text.format.Formatter
import ru.rennono.inucar.feature.papers.documents.PaperSection
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing

private fun storyPathRoute(state: MutableState<StoryRoute>): StoryRoute = state.value

private fun storyPathInt(state: MutableIntState): Int = state.intValue

private fun storyPathError(state: MutableState<Int?>): Int? = state.value

private fun storyPathFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun storyPathSetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun storyPathRunning(state: MutableState<Boolean>): Boolean =
    state.value

private fun storyPathSetRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Back leaves the screen from the path, returns from sharing to reading, otherwise goes to the path.
private fun storyPathBack(onExit: () -> Unit, route: MutableState<StoryRoute>) {
    // Share carries its id, so going back reopens the same story in Read; Read and any other route
    // fall back to Path.
    when (val current = storyPathRoute(route)) {
        StoryRoute.Path -> onExit()
        is StoryRoute.Share -> route.value = StoryRoute.Read(current.id)
        else -> route.value = StoryRoute.Path
    }
}

// Runs one action at a time; a failure shows the given error message.
private fun storyPathRun(
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    error: MutableState<Int?>,
    errorId: Int,
    block: suspend () -> Unit,
) {
    // A call made while another action runs is dropped, not queued; setting the flag before launch
    // also rejects a second tap before the coroutine starts.
    if (storyPathRunning(running)) {
        return
    }
    storyPathSetRunning(running, true)
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error.value = errorId
        } finally {
            // Clearing the flag in finally covers success, failure and cancellation alike, so the
            // buttons are enabled again.
            storyPathSetRunning(running, false)
        }
    }
}

@Composable
private fun ColumnScope.TrashedCardContent(
    story: Story,
    removed: RemovedStory,
    scope: CoroutineScope,
    repository: StoriesRepository,
    running: MutableState<Boolean>,
    error: MutableState<Int?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        Text(story.title)
        // The day count is computed against the current time on each recomposition and serves as
        // both the plural quantity and its format argument.
        val days = trashDays(removed.removed, Instant.now())
        Text(stringResource(R.string.papers_story_trash_days, pluralStringResource(R.plurals.papers_days, days, days)))
        // Keyed on the removed entry, so a card reused for another trashed story gets a lambda
        // that restores that story.
        val onRestore = remember(scope, repository, removed) {
            {
                storyPathRun(scope, running, error, R.string.papers_story_trash_restore_error) {
                    repository.restore(removed)
                }
            }
        }
        // Reading the running state here makes the button recompose and disable itself while any
        // action sharing that flag is in progress.
        InUCarButton(stringResource(R.string.papers_story_restore), onRestore, enabled = !storyPathRunning(running), style = InUCarButtonStyle.Text)
    }
}

@Composable
internal fun StoriesStorageCard(
    state: StoriesLoad.Read,
    repository: StoriesRepository,
    onArchive: () -> Unit,
    onPage: () -> Unit,
) {
    val context = LocalContext.current
    // Restarts whenever the repository or the loaded lists change; resetting to null first keeps
    // an old size from showing beside new counts.
    val bytes = produceState(null as Long?, repository, state) {
        value = null
        try {
            // Errors other than cancellation leave the value at null, which the card shows as a
            // count without a size.
            value = repository.storageBytes(state.live, state.trash)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The size stays unknown.
        }
    }
    InUCarCard(Modifier.fillMaxWidth()) {
        StoriesStorageCardContent(state, context, onArchive, onPage, bytes)
    }
}

@Composable
private fun ColumnScope.StoriesStorageCardContent(
    read: StoriesLoad.Read,
    context: Context,
    onPrepare: () -> Unit,
    onDraft: () -> Unit,
    trashSizeState: State<Long?>,
) {
    val trashSize by trashSizeState
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        PaperSection(R.string.papers_archive)
        Text(
            stringResource(
                R.string.papers_archive_on_device,
                pluralStringResource(R.plurals.papers_archive_entries, read.live.size, read.live.size),
            )
        )
        // A local copy lets the null check smart-cast the delegated value to Long.
        val size = trashSize
        Text(
            // Without a known trash size only the entry count is shown
            if (size == null) {
                stringResource(R.string.papers_archive_trash_count, read.trash.size)
            } else {
                stringResource(
                    R.string.papers_archive_trash_size,
                    read.trash.size,
                    Formatter.formatFileSize(context, size),
                )
            }
        )
        Text(stringResource(R.string.papers_archive_storage))
        InUCarButton(
            stringResource(R.string.papers_archive_prepare),
            onPrepare,
            style = InUCarButtonStyle.Text,
            enabled = read.live.isNotEmpty() || read.trash.isNotEmpty(),
        )
        InUCarButton(
            stringResource(R.string.papers_page_draft),
            onDraft,
            style = InUCarButtonStyle.Text,
        )
    }
}
