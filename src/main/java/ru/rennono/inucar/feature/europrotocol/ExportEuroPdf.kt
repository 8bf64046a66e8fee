/*
 * Writes PDF bytes to a staged file on the euroDisk context, turns it into a FileProvider URI, and
 * offers it through a send chooser. exporting is true for the whole call. Cancellation is rethrown
 * unchanged. Other failures call onError with a string resource, but only when
 * save.canExport(bytes) holds. Unless the chooser was started, the staged file's folder is
 * deleted.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

internal suspend fun exportEuroPdf(
    name: String,
    save: EuroPdfSave,
    bytes: ByteArray,
    context: Context,
    onError: (Int) -> Unit,
    exporting: MutableState<Boolean>,
) {
    var intentStarted = false
    var sharedFile: File? = null
    exporting.value = true
    try {
        val uri =
            withContext(euroDisk) {
                val authority = context.packageName + ".europrotocol.files"
                // The authority is chosen from whether its provider resolves. When it does not,
                // ".studiofiles" is used, and the cache area follows the same choice.
                val dedicated =
                    context.packageManager.resolveContentProvider(authority, 0) != null
                val cache =
                    (if (dedicated) EuroCacheArea.DedicatedShare else EuroCacheArea.StudioShare)
                        .forAccount(context.cacheDir, save.directory)
                val pdfAuthority = if (dedicated) authority else context.packageName + ".studiofiles"
                // sharedFile is set before the URI is built, so the finally block can still delete
                // the staged copy if getUriForFile throws.
                prepareEuroSharedPdf(cache, name, bytes).also { sharedFile = it }.let {
                    FileProvider.getUriForFile(context, pdfAuthority, it)
                }
            }
        val send =
            Intent(Intent.ACTION_SEND)
                .apply { type = "application/pdf" }
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .apply { clipData = ClipData.newRawUri(name, uri) }
        // When this is false, no chooser opens, intentStarted stays false, and the staged copy is
        // deleted.
        if (save.canExport(bytes)) {
            intentStarted = openEuroIntent(context, Intent.createChooser(send, null))
            if (!intentStarted) throw IOException("File unavailable")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (save.canExport(bytes)) onError(R.string.europrotocol_file_error)
    } finally {
        // The staged copy is only kept while another app may still read it.
        if (!intentStarted) {
            // NonCancellable lets the deletion finish after cancellation. Removing the parent
            // folder drops the whole staged area.
            withContext(NonCancellable + euroDisk) { sharedFile?.parentFile?.deleteRecursively() }
        }
        exporting.value = false
    }
}
