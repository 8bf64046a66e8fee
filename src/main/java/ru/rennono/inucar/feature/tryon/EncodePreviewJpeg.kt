/*
 * Encodes a preview bitmap into a byte array through TryOnPhotos.jpeg.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

internal fun encodePreviewJpeg(preview: Bitmap): ByteArray = TryOnPhotos.jpeg(preview)
