/*
 * Prunes hour-old previews from a cache folder, then writes the bytes into a new temp file and
 * returns it.
 */
package ru.rennono.inucar.feature.service

import android.content.Context
import kotlin.jvm.internal.Ref
import java.io.File

internal suspend fun createOriginalAttachmentFile(
    context: Context,
    extension: String?,
    temporary: Ref.ObjectRef<File?>,
    bytes: ByteArray,
): File {
    val directory = File(context.cacheDir, "garage-camera/service-preview").apply { mkdirs() }
    // Previews last modified more than an hour ago are removed.
    val maximumAge = System.currentTimeMillis() - 60 * 60 * 1000
    directory.listFiles()?.filter { it.lastModified() < maximumAge }?.forEach { it.delete() }
    // A null extension gives the suffix .bin; otherwise a dot is prepended, so pdf becomes .pdf.
    return File.createTempFile(
        "service-",
        extension?.let { ".$it" } ?: ".bin",
        directory,
    ).also {
        // Set before writing, so the caller still holds the file if writeBytes throws.
        temporary.element = it
        it.writeBytes(bytes)
    }
}
