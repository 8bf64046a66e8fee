/*
 * Builds the lab frame from a saved draft when a name is given, and otherwise from the demo photo.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context

internal fun tryOnLabFrame(sourceName: String?, context: Context): LabPhotoFrame {
    return sourceName?.let {
        // Throws IllegalStateException when no draft is found under that name.
        val file = checkNotNull(TryOnPhotos.draft(context, it))
        // Rejects empty drafts and drafts of 8 MiB or more.
        check(file.length() in 1L until (8 * 1024 * 1024).toLong())
        val bytes = file.readBytes()
        LabPhotoFrame(
            bitmap = TryOnPhotos.preview(bytes, 1_500),
            source = bytes,
        )
    } ?: readLabDemo(context)
}
