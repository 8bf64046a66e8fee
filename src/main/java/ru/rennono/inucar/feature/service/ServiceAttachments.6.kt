/*
 * Shows a stored service attachment in a full-screen dialog and lets the user hand the original
 * file to an external viewer. rememberAttachmentPreview watches the blob for the attachment's sha
 * and turns its bytes into a preview state: an image, a PDF renderer, unsupported, missing or
 * failed. AttachmentPreview reads that state and decides whether to offer opening the original.
 * Opening copies the file on the IO dispatcher, then passes it to originalHandoff. Any failure is
 * mapped to a message for the user, or hides the open action.
 */
package ru.rennono.inucar.feature.service

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

@Composable
private fun rememberAttachmentPreview(
    books: ServiceBooks,
    sha: String?,
    attachment: ServiceAttachment,
    format: ServicePreviewFormat,
    extension: String,
): State<AttachmentPreviewState> {
    val context = LocalContext.current
    val cacheDir = context.cacheDir
    // The key block restarts produceState whenever books, sha, attachment id or format change.
    // Without it, produceState has no keys of its own and would keep observing the old sha.
    return androidx.compose.runtime.key(
        books,
        sha,
        attachment.id,
        format,
    ) {
        produceState<AttachmentPreviewState>(
            initialValue = if (sha == null) {
                AttachmentPreviewState.SourceMissing
            } else {
                AttachmentPreviewState.Loading
            },
        ) {
            if (sha == null) return@produceState
            books.local.blobs.observe(sha)
                .catch {
                    // A failing blob source is shown the same as a missing one.
                    emit(null)
                }
                .collectLatest { bytes ->
                    value = if (bytes == null) {
                        AttachmentPreviewState.SourceMissing
                    } else {
                        when (format) {
                            ServicePreviewFormat.Image -> {
                                // Decoding runs on Default so it stays off the main thread. A null
                                // result, meaning the bytes could not be decoded, becomes
                                // DecodeFailed.
                                val image = withContext(Dispatchers.Default) {
                                    bytes.decodeBoundedServiceAttachmentPreview()
                                }
                                if (image == null) {
                                    AttachmentPreviewState.DecodeFailed
                                } else {
                                    AttachmentPreviewState.Image(image)
                                }
                            }
                            ServicePreviewFormat.Pdf -> {
                                // Only ServicePreviewException thrown while building the renderer
                                // becomes DecodeFailed. Other exception types are not caught here.
                                try {
                                    AttachmentPreviewState.Pdf(
                                        withContext(Dispatchers.IO) {
                                            ServicePdfPreviewRenderer(
                                                bytes = bytes,
                                                cacheDir = cacheDir,
                                                extension = extension,
                                            )
                                        },
                                    )
                                } catch (_: ServicePreviewException) {
                                    AttachmentPreviewState.DecodeFailed
                                }
                            }
                            // Unsupported is reached only when bytes exist. Null bytes still give
                            // SourceMissing whatever the format.
                            ServicePreviewFormat.Unsupported -> AttachmentPreviewState.Unsupported
                        }
                    }
                }
        }
    }
}

@Composable
private fun AttachmentPreview(
    books: ServiceBooks,
    sha: String?,
    attachment: ServiceAttachment,
    isProtected: Boolean,
    canOpenOriginal: () -> Boolean,
    originalHandoff: ServiceOriginalHandoff,
    openExternal: (Intent) -> Unit,
    close: () -> Unit,
) {
    // The same extension picks the preview format and is passed to both the PDF renderer and the
    // original-file preparer.
    val extension = serviceAttachmentExtension(attachment.fileName, attachment.name)
    val format = servicePreviewFormat(attachment.kind, extension)
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            securePolicy = if (isProtected) {
                SecureFlagPolicy.SecureOn
            } else {
                SecureFlagPolicy.Inherit
            },
        ),
    ) {
        val state by rememberAttachmentPreview(
            books = books,
            sha = sha,
            attachment = attachment,
            format = format,
            extension = extension,
        )
        val context = LocalContext.current
        val hapticFeedback = LocalHapticFeedback.current
        val scope = androidx.compose.runtime.rememberCoroutineScope()
        // rememberUpdatedState lets the running coroutine and the handoff callbacks call the
        // newest lambdas passed in, not the ones captured when the coroutine was launched.
        val currentCanOpenOriginal by androidx.compose.runtime.rememberUpdatedState(canOpenOriginal)
        val currentOpenExternal by androidx.compose.runtime.rememberUpdatedState(openExternal)
        // Keyed by sha and attachment id, so switching to another attachment resets the busy flag
        // and any earlier failure.
        var openingOriginal by androidx.compose.runtime.remember(sha, attachment.id) {
            androidx.compose.runtime.mutableStateOf(false)
        }
        var originalOpenFailure by androidx.compose.runtime.remember(sha, attachment.id) {
            androidx.compose.runtime.mutableStateOf<OriginalOpenFailure?>(null)
        }
        // Does nothing when there is no sha, an open is already running, or canOpenOriginal
        // refuses. The openingOriginal flag blocks double taps.
        val startOpenOriginal = {
            val safeSha = sha
            if (safeSha != null && !openingOriginal && currentCanOpenOriginal()) {
                openingOriginal = true
                originalOpenFailure = null
                hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                scope.launch {
                    runCatching {
                        val staged = withContext(Dispatchers.IO) {
                            ServiceOriginalFilePreparer.prepare(
                                books = books,
                                context = context,
                                sha = safeSha,
                                attachment = attachment,
                                extension = extension,
                            )
                        }
                        // originalHandoff decides whether and when open runs. canOpen is passed so
                        // it can check permission again after staging. open starts the viewer
                        // intent, then closes the dialog.
                        originalHandoff(
                            staged = staged,
                            canOpen = currentCanOpenOriginal,
                            open = {
                                currentOpenExternal(staged.openIntent())
                                close()
                            },
                        )
                    }.onFailure { failure ->
                        if (failure is ActivityNotFoundException) {
                            originalOpenFailure = OriginalOpenFailure.NoViewer
                        } else if (failure !is ServicePreviewException) {
                            originalOpenFailure = OriginalOpenFailure.Failed
                        }
                    }
                    // Cleared after both success and failure, so the action can be tapped again.
                    openingOriginal = false
                }
            }
        }
        // Kept even after NoViewer so the menu can still reach the open action while the dialog
        // hides it.
        val preparedOriginalAction = InUCarStateAction(stringResource(R.string.service_paper_open), startOpenOriginal)
        // Without a viewer for the original there is nothing to offer.
        val originalOpenAction = if (originalOpenFailure == OriginalOpenFailure.NoViewer) {
            null
        } else {
            preparedOriginalAction
        }
        val leadingAction = if (
            serviceOffersOriginal(
                format = format,
                localSource = state != AttachmentPreviewState.SourceMissing && state != AttachmentPreviewState.Loading,
                previewFailed = state == AttachmentPreviewState.DecodeFailed,
            )
        ) {
            originalOpenAction
        } else {
            null
        }
        // The menu receives both the filtered and the unfiltered open action, plus the last
        // failure.
        val menu = @Composable {
            attachmentPreviewMenu(originalOpenAction, preparedOriginalAction, startOpenOriginal, originalOpenFailure)
        }

        InUCarWarmCanvas(Modifier.fillMaxSize()) {
            // this is the canvas scope; the content lays itself out inside it.
            attachmentPreviewContent(attachment, close, sha, leadingAction, originalOpenAction, menu, openingOriginal, state, originalOpenFailure, format, this)
        }
    }
}
