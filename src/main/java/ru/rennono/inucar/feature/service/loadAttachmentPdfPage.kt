package ru.rennono.inucar.feature.service

import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.CancellationException

private suspend fun ProduceStateScope<Result<AttachmentPdfPage>>.loadAttachmentPdfPage(
    document: AttachmentPreviewState.Document,
    index: Int,
) {
    // Cancellation propagates; any other failure is published as a failed result.
    value = try {
        Result.success(renderAttachmentPdfPage(document.renderer, index))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
