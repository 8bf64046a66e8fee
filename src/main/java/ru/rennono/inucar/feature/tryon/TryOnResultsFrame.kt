/*
 * Wraps the same image bytes twice, once as a preview and once as an export image.
 */
package ru.rennono.inucar.feature.tryon

internal fun tryOnResultsFrame(bytes: ByteArray): DownloadedMedia = DownloadedMedia(
    TryOnPhotos.preview(bytes, 1_600),
    ExportImage(bytes)
)
