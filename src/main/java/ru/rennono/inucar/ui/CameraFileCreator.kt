/*
 * Creates an empty, uniquely named .jpg file in a camera folder inside the app cache.
 */
package ru.rennono.inucar.ui

import android.content.Context
import java.io.File
import java.io.IOException

private class CameraFileCreator(
    private val context: Context,
) : suspend () -> File {
    override suspend fun invoke(): File {
        val photos = File(context.cacheDir, "garage-camera")
        // mkdirs also returns false when the folder already exists, hence the isDirectory check.
        if (!photos.mkdirs() && !photos.isDirectory) throw IOException("Camera cache unavailable")
        return File.createTempFile("car-", ".jpg", photos)
    }
}
