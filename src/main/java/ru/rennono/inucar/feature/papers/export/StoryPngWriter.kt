/*
 * Writes the bitmap to the file as PNG, throwing IllegalStateException if compression fails.
 */
package ru.rennono.inucar.feature.papers.export

import android.graphics.Bitmap
import java.io.File

fun writeStoryPng(
    file: File,
    bitmap: Bitmap,
) {
    file.outputStream().use { output ->
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
    }
}
