/*
 * Copies an attachment into a cache export folder under a new studio ID. The file extension comes
 * from sniffing the bytes, not from the source name.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File

import ru.rennono.inucar.data.blobs.blobMime

internal suspend fun StudioWorkspaceState.shareLookFile(source: File): File {
    val bytes = readStudioAttachment(source)
    // Only PNG and JPEG can be exported; any other detected type throws before anything is
    // written.
    val extension = when (blobMime(bytes)) {
        "image/png" -> "png"
        "image/jpeg" -> "jpg"
        else -> throw StudioWriteException()
    }
    val exportDirectory = File(context.cacheDir, "studio-look-exports")
    val export = File(exportDirectory, "${studioID()}.$extension")
    export.parentFile?.mkdirs()
    atomicWrite(export, bytes)
    return export
}
