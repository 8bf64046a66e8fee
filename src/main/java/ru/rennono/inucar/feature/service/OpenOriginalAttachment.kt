/*
 * Reads an attachment's stored bytes by hash, writes them to a temporary file on the IO
 * dispatcher, builds a viewer intent and passes it to the handoff along with a cleanup for the
 * file. The temporary variable marks ownership: it is set once the file exists and cleared after
 * the handoff, so the finally block deletes only a file the handoff never took. Failures set
 * openFailure, cancellation is rethrown, and opening is reset on every exit.
 */
package ru.rennono.inucar.feature.service

import kotlin.jvm.internal.Ref
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openOriginalAttachment(
    books: ServiceBooks,
    sha: String,
    context: Context,
    attachment: ServiceAttachment,
    extension: String,
    originalHandoff: ServiceOriginalHandoff,
    close: () -> Unit,
    currentCanOpen: State<() -> Boolean>,
    openFailure: MutableState<OriginalOpenFailure?>,
    currentOpenExternal: State<(Intent) -> Unit>,
    opening: MutableState<Boolean>,
) {
    var temporary: File? = null
    try {
        val original = books.local.blobs.read(sha)
        if (original == null) {
            // The missing-original failure is shown only while the caller can still open.
            if (currentCanOpen.value()) openFailure.value = OriginalOpenFailure.Unavailable
        } else {
            val written = Ref.ObjectRef<File?>()
            val file = try {
                withContext(Dispatchers.IO) {
                    // The file is recorded as soon as it is created, so a failure before handoff
                    // still deletes it.
                    createOriginalAttachmentFile(context, extension, written, original)
                }
            } finally {
                // Copies the recorded file out even when writing throws, so the finally block can
                // delete a partial file.
                temporary = written.element
            }
            val intent = serviceOriginalIntent(
                context = context,
                file = file,
                name = attachment.name,
                kind = attachment.kind,
                extension = extension,
            )
            val handedOff = originalHandoff.launch(
                currentCanOpen.value,
                cleanup = { releaseServiceOriginal(context, file, intent.data) },
                open = { currentOpenExternal.value(intent) },
            )
            // Clear ownership so the cleanup below leaves the handed-off file in place.
            temporary = null
            // close runs only when the handoff reports success.
            if (handedOff) close()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: ActivityNotFoundException) {
        openFailure.value = OriginalOpenFailure.NoViewer
    } catch (_: Exception) {
        openFailure.value = OriginalOpenFailure.Unavailable
    } finally {
        temporary?.delete()
        opening.value = false
    }
}
