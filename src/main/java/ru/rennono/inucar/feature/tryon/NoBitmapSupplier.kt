package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap

/**
 * Supplies no bitmap: every call returns null.
 */
internal object NoBitmapSupplier : () -> Bitmap? {
    override fun invoke(): Bitmap? = null
}
