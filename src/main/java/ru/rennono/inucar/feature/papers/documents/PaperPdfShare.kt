/*
 * Shows a text button that shares a viewed PDF through the papers file provider and reports errors
 * in an alert. A click, when access allows it, sets the sharing flag and launches sharePaperPdf.
 * That function writes the bytes via shareViewedPdf, raises the failed flag on error and clears
 * the sharing flag in every case. Both flags are Compose state remembered by the button and drive
 * its label, its enabled state and the alert.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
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
        // Cancellation is rethrown so the coroutine ends as cancelled instead of showing the
        // failure alert.
        throw cause
    } catch (_: Exception) {
        // A failure is only reported when sharing was permitted in the first place.
        if (access.isAllowed()) {
            failed.value = true
        }
    } finally {
        // Cleared in finally so the button becomes enabled again after success, failure or
        // cancellation.
        sharing.value = false
    }
}

/** "Share" for a viewed PDF; hidden when the papers' provider is missing. */
@Composable
fun PaperPdfShareButton(bytes: ByteArray, title: String, isCurrent: () -> Boolean) {
    val context = LocalContext.current
    // Returns before remembering any state, so no button is shown when papers sharing is
    // unavailable.
    if (!context.hasPapersSharing()) return
    val access = rememberViewedPdfAccess(bytes, isCurrent)
    val scope = rememberCoroutineScope()
    val sharing = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    InUCarButton(
        text = stringResource(if (sharing.value) R.string.papers_loading else R.string.papers_share),
        onClick = {
            if (access.isAllowed()) {
                // Set before launching so the button disables at once and a second tap cannot
                // start a parallel share.
                sharing.value = true
                scope.launch { sharePaperPdf(context, title, bytes, access, failed, sharing) }
            }
        },
        style = InUCarButtonStyle.Text,
        enabled = !sharing.value,
    )
    if (failed.value) {
        // Dismissing the alert resets the flag, hiding the alert until the next failure.
        PaperAlert(R.string.papers_import_failed, R.string.papers_try_file) { failed.value = false }
    }
}

