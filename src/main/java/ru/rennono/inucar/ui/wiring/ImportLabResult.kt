/*
 * Imports a try-on result into Lab projects, throwing IllegalStateException whenever a
 * precondition or required value fails.
 */
package ru.rennono.inucar.ui.wiring

import android.content.Context
import androidx.compose.runtime.State
import ru.rennono.inucar.feature.tryon.LocalTryOnPreview
import ru.rennono.inucar.feature.tryon.ResultReference
import ru.rennono.inucar.feature.tryon.TryOnLabProjects
import ru.rennono.inucar.feature.tryon.TryOnQuoteFrames
import ru.rennono.inucar.feature.tryon.canOpenTryOnLab

// Imports a result of the still-current session into the Try On Lab projects;
// the after frame becomes the local preview.
private suspend fun importLabResult(
    live: State<WiringScope>,
    scope: WiringScope,
    platformContext: Context,
    labResultTitle: String,
    reference: ResultReference,
    frames: TryOnQuoteFrames,
) {
    val currentScope = live.value
    // The handle must be non-null and the very same object as the caller's, so a session swapped
    // in meanwhile aborts the import.
    check(currentScope.isCurrent() && currentScope.handle === scope.handle && scope.handle != null)
    check(platformContext.canOpenTryOnLab())
    val projects = TryOnLabProjects.open(platformContext).projects
    val jobId = reference.jobId
    // A missing look or frame throws here, before importLocalResult is called, so nothing is
    // passed on incomplete.
    val look = checkNotNull(reference.look)
    val before = checkNotNull(frames.before)
    val after = checkNotNull(frames.after)
    // The preview is stamped with the current wall-clock time in milliseconds.
    projects.importLocalResult(
        jobId,
        labResultTitle,
        look,
        before,
        LocalTryOnPreview(after, System.currentTimeMillis()),
    )
}
