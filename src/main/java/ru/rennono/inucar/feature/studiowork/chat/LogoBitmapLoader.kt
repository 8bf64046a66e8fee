/*
 * Suspend loader that ignores its scope, reads one studio logo's bytes from the snapshot store by
 * logoKey and decodes them with 144 rather than the photo loader's 480.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.feature.studios.StudiosSnapshotStore

private class LogoBitmapLoader(
    private val logos: StudiosSnapshotStore,
    private val logoKey: String,
) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        // Returns null without decoding when the store has nothing for logoKey.
        val bytes = logos.readBytes(logoKey) ?: return null
        return decodeQuoteImage(bytes, 144)
    }
}
