/*
 * Writes try-on images into an app cache folder and exposes them as content URIs under an
 * authority derived from the package name. The available function reports whether a provider with
 * that authority resolves, and allocate depends on it.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

internal object TryOnMediaFiles {
    private fun authority(context: Context) = "${context.packageName}.garage.photos"

    fun available(context: Context): Boolean = context.packageManager
        .resolveContentProvider(authority(context), 0) != null

    /**
     * Without an image, an empty file with a random .jpg name is created. A same-named image
     * overwrites the earlier file. Old cache files are pruned before each write.
     */
    fun allocate(context: Context, image: ExportImage? = null): Uri {
        val directory = File(context.cacheDir, "garage-camera/tryon").apply {
            mkdirs()
            deleteOldCacheFiles()
        }
        val file = File(directory, image?.name ?: "${UUID.randomUUID()}.jpg")
        file.writeBytes(image?.bytes ?: ByteArray(0))
        return FileProvider.getUriForFile(context, authority(context), file)
    }
}
