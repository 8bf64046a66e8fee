/*
 * Suspend loader that ignores its scope argument and decodes the held photo bytes through
 * decodeQuoteImage with the fixed value 480.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

private class DecodeQuotePhotoBitmap(private val bytes: ByteArray) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        return decodeQuoteImage(bytes, 480)
    }
}
