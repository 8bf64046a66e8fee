package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun sharePaperPdf(
    context: Context,
    title: String,
    bytes: ByteArray,
    access: ViewedPdfAccess,
    failed: MutableState<Boolean>,
    sharing: MutableState<Boolean>,
) {
    try {
        shareViewedPdf(
            context = context,
            authorityPath = "papers.files",
            cacheDir = File(context.cacheDir, "papers-share"),
            title = title,
            bytes = bytes,
            access = access,
        )
    } catch (cause: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of being reported as a share failure.
        throw cause
    } catch (_: Exception) {
        // A failure is only reported when sharing was permitted in the first place.
        if (access.isAllowed()) {
            failed.value = true
        }
    } finally {
        // Cleared on every path, including cancellation, so the sharing flag never stays set.
        sharing.value = false
    }
}
