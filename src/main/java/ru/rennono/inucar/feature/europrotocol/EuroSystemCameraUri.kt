/*
 * Deletes files in the camera cache directory that are more than a day old. It then creates a new
 * empty output file and returns a FileProvider content Uri for it.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException

internal fun euroSystemCameraUri(
    directory: File,
    file: File,
    context: Context
): Uri {
    // Cached captures older than one day are removed
    val cutoff = System.currentTimeMillis() - 86_400_000L
    val expired = directory.listFiles()
        ?.filter { file -> file.isFile && file.lastModified() < cutoff }
        .orEmpty()
    expired.forEach(File::delete)

    // mkdirs returns false when the directory already exists, so this only fails when the path is
    // not a usable directory.
    if (!directory.mkdirs() && !directory.isDirectory) {
        throw IOException("Camera cache unavailable")
    }
    // An existing file is rejected, not reused.
    if (!file.createNewFile()) {
        throw IOException("Camera output already exists")
    }
    return FileProvider.getUriForFile(
        context,
        "${context.packageName}.garage.photos",
        file
    )
}
