/*
 * A snapshot source that always yields no bitmap.
 */
package ru.rennono.inucar.feature.tryon

internal object LabLiveCameraNullBitmap : () -> android.graphics.Bitmap? {
    override fun invoke(): android.graphics.Bitmap? = null
}
