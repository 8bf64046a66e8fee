/*
 * Decodes optional image bytes into a Compose ImageBitmap, returning null when there are no bytes.
 */
package ru.rennono.inucar.feature.studiowork.chat

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal class ChatPhotoDecoder(
    private val data: ByteArray?,
) {
    fun decode(): ImageBitmap? {
        val decoded = data?.let {
            // BitmapFactory returns null for bytes it cannot decode, which also makes the result
            // null.
            BitmapFactory.decodeByteArray(it, 0, it.size)
        } ?: return null
        return decoded.asImageBitmap()
    }
}
