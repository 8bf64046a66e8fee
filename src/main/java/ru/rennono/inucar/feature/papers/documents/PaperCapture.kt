/*
 * Creates a temporary JPEG file in the app cache and exposes it through a FileProvider content
 * URI, so another app can write a photo into it. create makes the directory and file and builds
 * the URI. close revokes the read and write grants and deletes the file. removeStale deletes
 * leftover prefixed files older than a day.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

class PaperCapture private constructor(
    private val context: Context,
    private val file: File,
    val uri: Uri,
) {
    fun close() {
        try {
            // Revoking inside try lets the finally block delete the file even when revocation
            // throws.
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } finally {
            file.delete()
        }
    }

    companion object {
        @Throws(IOException::class)
        fun create(context: Context): PaperCapture {
            // check throws IllegalStateException when the directory neither exists nor can be
            // created.
            val directory = directory(context).also { check(it.isDirectory || it.mkdirs()) }
            val file = File.createTempFile("papers-camera-", ".jpg", directory)
            return try {
                PaperCapture(
                    context,
                    file,
                    FileProvider.getUriForFile(context, "${context.packageName}.garage.photos", file),
                )
            } catch (error: RuntimeException) {
                // If building the URI fails, the just-created temp file is deleted before
                // rethrowing, so no orphan stays in the cache.
                file.delete()
                throw error
            }
        }

        // Deletes capture files older than one day, revoking any URI grants first.
        fun removeStale(context: Context) {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and still fits in an Int
            // before it is widened to Long.
            val expiresBefore = System.currentTimeMillis() - 24 * 60 * 60 * 1000
            directory(context).listFiles()
                .orEmpty()
                .filter { it.name.startsWith("papers-camera-") && it.lastModified() < expiresBefore }
                .forEach {
                    try {
                        context.revokeUriPermission(
                            FileProvider.getUriForFile(context, "${context.packageName}.garage.photos", it),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                        )
                    } catch (_: IllegalArgumentException) {
                    } finally {
                        // Each matching file is deleted whether revocation succeeds or throws.
                        it.delete()
                    }
                }
        }

        private fun directory(context: Context) = File(context.cacheDir, "garage-camera")
    }
}
