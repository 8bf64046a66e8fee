/*
 * Fills a produceState value with a photo's bytes, read on the IO dispatcher.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.ProduceStateScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ByteArray?>.loadPhotoBytes(photo: File) {
    // The result may be null.
    value = withContext(Dispatchers.IO) { readPhotoBytes(photo)(this) }
}
