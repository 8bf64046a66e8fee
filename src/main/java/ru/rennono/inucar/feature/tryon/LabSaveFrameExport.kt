/*
 * Exports an already encoded image through TryOnPhotos on the caller's thread and returns the Uri
 * it gives.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.net.Uri

internal class LabSaveFrameExport(
    private val context: Context,
    private val image: ExportImage
) : suspend () -> Uri {
    override suspend operator fun invoke(): Uri = TryOnPhotos.export(context, image)
}
