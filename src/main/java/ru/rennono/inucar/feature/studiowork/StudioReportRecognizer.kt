/*
 * Turns a studio photo file into a recognition report, returning null rather than throwing. On the
 * IO dispatcher the file is size-checked, passed through studioStageCarPhoto with fixed numeric
 * arguments, and read into memory, after which the staged copy is deleted. The request's
 * generation is then compared with the shared counter, and only a still-current request reaches
 * recognizer.recognize.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StudioReportRecognizer(
    private val requested: StudioRecognitionPhoto,
    private val context: Context,
    private val photoGeneration: MutableIntState,
    private val recognizer: StudioCarRecognitionApi
) {

    suspend operator fun invoke(): StudioRecognitionReport? {
        return try {
            val bytes = withContext(Dispatchers.IO) {
                val fileSize = requested.file.length()
                // Accepts 1 byte up to 16,777,216 bytes (16 MiB); an empty or larger file makes
                // the whole call return null.
                if (fileSize !in 1L..16_777_216L) return@withContext null
                val uri = Uri.fromFile(requested.file)
                val stagedFile = studioStageCarPhoto(
                    context,
                    uri,
                    86,
                    2048,
                    40_000_000L
                )
                try {
                    // A staged copy over 6,291,456 bytes (6 MiB) is also dropped.
                    if (stagedFile.length() > 6_291_456L) {
                        null
                    } else {
                        stagedFile.readBytes()
                    }
                } finally {
                    // The staged copy is deleted even when reading it throws.
                    stagedFile.delete()
                }
            } ?: return null
            // Drop the result if the photo was replaced while it was being prepared.
            val activeRequest = requested.generation == photoGeneration.intValue
            if (!activeRequest) return null
            recognizer.recognize(requested.source, bytes)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }
}
