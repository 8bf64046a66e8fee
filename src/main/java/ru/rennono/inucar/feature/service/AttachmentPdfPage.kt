/*
 * Holds one PDF page as a bitmap, with text that may be null.
 */
package ru.rennono.inucar.feature.service

import android.graphics.Bitmap

internal data class AttachmentPdfPage(
    val bitmap: Bitmap,
    val text: String?,
)
