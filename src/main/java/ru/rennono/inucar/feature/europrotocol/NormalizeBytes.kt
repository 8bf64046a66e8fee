package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import android.net.Uri

import java.util.concurrent.CancellationException

import ru.rennono.inucar.feature.tryon.TryOnPhotos

// Any decode/IO failure yields null; CancellationException is rethrown so
// structured cancellation still works.
@Suppress("TooGenericExceptionCaught")
internal suspend fun normalizeBytes(context: Context, uri: Uri): ByteArray? =
    try {
        TryOnPhotos.normalize(context, uri, 1600, 78)
    } catch (error: CancellationException) {
        // This catch must stay before the Exception one, or cancellation would be swallowed and
        // turned into null.
        throw error
    } catch (error: Exception) {
        null
    }
