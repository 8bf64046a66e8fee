/*
 * Composes the attachment preview screen from three shared state holders. The preview state picks
 * what fills the canvas, the loading flag can cover the canvas with a spinner, and the failure
 * holder switches the bottom actions and some unavailable views to a failure notice. Both
 * functions read these holders only through attachmentState, attachmentLoading and
 * attachmentFailure. Whoever owns the MutableState values therefore controls what is drawn by
 * changing them. The canvas stacks a header over a weighted stage box, and the actions area shows
 * either the failure view or a button titled from secondaryAction.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind

// Bottom area of the attachment preview: the failure notice, or the button opening the original.
@Composable
    private fun attachmentPreviewActions(
    action: InUCarStateAction,
    secondaryAction: InUCarStateAction,
    onClick: () -> Unit,
    failureState: MutableState<OriginalOpenFailure?>,
) {
    // A non-null failure replaces the button entirely. Loading is passed as a literal false, so
    // this notice never shows a progress state, whatever the loading holder holds.
    if (attachmentFailure(failureState) != null) {
        AttachmentPreviewUnavailable(
            action = action,
            failure = attachmentFailure(failureState),
            loading = false,
        )
    } else {
        // Only this branch uses onClick and secondaryAction, while action is used only by the
        // failure branch above.
        InUCarButton(
            title = secondaryAction.title,
            onClick = onClick,
            modifier = Modifier.padding(InUCarSpacing.pageInset),
        )
    }
}

// Main canvas of the attachment preview: header plus the content for the current preview state.
@Composable
    private fun BoxScope.attachmentPreviewCanvas(
    attachment: ServiceAttachment,
    onClose: () -> Unit,
    sourcePath: String?,
    action: InUCarStateAction,
    secondaryAction: InUCarStateAction,
    originalContent: @Composable () -> Unit,
    loadingState: MutableState<Boolean>,
    previewState: State<AttachmentPreviewState>,
    failureState: MutableState<OriginalOpenFailure?>,
    previewFormat: ServicePreviewFormat,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        ServicePreviewHeader(title = attachment.name, onClick = onClose)
        // weight(1f) gives the stage all the height left below the header, so the header keeps its
        // natural size and the content is centred in the remaining space.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(InUCarPalette.stage),
            contentAlignment = Alignment.Center,
        ) {
            // The loading flag overrides every state except Document. For example, a Photo with
            // loading true shows only the spinner, while a Document keeps its pages on screen and
            // receives the flag itself further down.
            if (attachmentLoading(loadingState) && attachmentState(previewState) !is AttachmentPreviewState.Document) {
                AttachmentPreviewLoading()
            } else {
                when (val state = attachmentState(previewState)) {
                    AttachmentPreviewState.Loading -> AttachmentPreviewLoading()
                    AttachmentPreviewState.SourceMissing -> {
                        // The && short-circuits, so the offline check runs only when a source path
                        // exists. A null path always falls through to the plain unavailable view.
                        val offlineSource = sourcePath != null && rememberServiceAttachmentOffline()
                        if (offlineSource) {
                            InUCarState(
                                kind = InUCarStateKind.Offline,
                                title = stringResource(R.string.service_paper_offline),
                                body = stringResource(R.string.service_paper_preview_unavailable),
                                modifier = Modifier
                                    .padding(InUCarSpacing.m)
                                    .verticalScroll(rememberScrollState()),
                            )
                        } else {
                            // Unlike the DecodeFailed branch, this view gets no action or failure,
                            // only whether the attachment kind is "image".
                            AttachmentPreviewUnavailable(
                                imagePreview = attachment.kind == "image",
                            )
                        }
                    }
                    // A decode failure shows the unavailable view with the primary action and the
                    // current failure from the shared holder.
                    AttachmentPreviewState.DecodeFailed -> {
                        AttachmentPreviewUnavailable(
                            imagePreview = attachment.kind == "image",
                            action = action,
                            failure = attachmentFailure(failureState),
                        )
                    }
                    AttachmentPreviewState.OriginalOnly -> {
                        // The original content sits in a full-width column that scrolls
                        // vertically, so content taller than the stage can still be reached.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState()),
                            content = { originalContent() },
                        )
                    }
                    is AttachmentPreviewState.Photo -> {
                        AttachmentZoomImage(
                            bitmap = state.bitmap,
                            name = attachment.name,
                        )
                    }
                    is AttachmentPreviewState.Document -> {
                        // Document is the only state that uses secondaryAction here. It gets the
                        // loading flag and failure directly, because the spinner check above lets
                        // this state through.
                        AttachmentPdfPages(
                            document = state,
                            action = secondaryAction,
                            loading = attachmentLoading(loadingState),
                            failure = attachmentFailure(failureState),
                        )
                    }
                    is AttachmentPreviewState.TextDocument -> {
                        // originalContent is handed over only when
                        // serviceShowsOriginalFirst(previewFormat) is true; otherwise null is
                        // passed and only the text lines are given.
                        AttachmentTextDocument(
                            lines = state.lines,
                            originalContent = if (serviceShowsOriginalFirst(previewFormat)) originalContent else null,
                        )
                    }
                }
            }
        }
    }
}
