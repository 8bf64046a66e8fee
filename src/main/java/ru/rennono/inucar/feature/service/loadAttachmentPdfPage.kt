package ru.rennono.inucar.feature.service

import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.CancellationException

internal suspend fun ProduceStateScope<Result<AttachmentPdfPage>?>.loadAttachmentPdfPage(
    document: AttachmentPreviewState.Document,
    index: Int,
) {
    // Cancellation propagates; any other failure is published as a failed result.
    value = try {
        Result.success(document.renderer.renderAttachmentPdfPage(index))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
