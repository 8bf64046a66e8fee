/*
 * Turns receipt bytes into a Bitmap; undecodable or empty bytes, for which decodeByteArray returns
 * null, become a failed Result.
 */
package ru.rennono.inucar.feature.expenses

import android.graphics.Bitmap
import android.graphics.BitmapFactory

private fun decodeReceipt(bytes: ByteArray): Result<Bitmap> = runCatching {
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: throw IllegalArgumentException("Receipt bytes are not a decodable image")
}
