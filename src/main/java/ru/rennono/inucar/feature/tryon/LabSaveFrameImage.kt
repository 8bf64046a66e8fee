/*
 * JPEG-encodes the snapshot with TryOnPhotos on the caller's thread and wraps the result in an
 * ExportImage.
 */
package ru.rennono.inucar.feature.tryon

internal class LabSaveFrameImage(
    private val snapshot: android.graphics.Bitmap
) : suspend () -> ExportImage {
    override suspend operator fun invoke(): ExportImage = ExportImage(TryOnPhotos.jpeg(snapshot))
}
