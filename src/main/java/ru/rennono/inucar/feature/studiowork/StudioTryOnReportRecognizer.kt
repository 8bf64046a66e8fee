/*
 * Adapts a studio photo request to ManagedVehicleRecognition.recognize. It passes the try-on
 * source with two lambdas: one checks that the request's generation still matches the shared
 * counter, and the other reads the raw file bytes on the IO dispatcher.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.feature.tryon.ManagedVehicleRecognition
import ru.rennono.inucar.feature.tryon.TryOnVehicleReport
import ru.rennono.inucar.feature.tryon.TryOnVehicleSource

// Studio supplies its own check that the photo is still current and its own raw photo reader.
internal class StudioTryOnReportRecognizer(
    private val localRecognizer: ManagedVehicleRecognition,
    private val source: TryOnVehicleSource,
    private val requested: StudioRecognitionPhoto,
    private val photoGeneration: MutableIntState
) {
    suspend operator fun invoke(): TryOnVehicleReport = localRecognizer.recognize(
        source,
        {
            requested.generation == photoGeneration.intValue
        },
        {
            withContext(Dispatchers.IO) {
                val fileSize = requested.file.length()
                // This uses the same 1 byte to 16 MiB bound as StudioReportRecognizer, but the
                // bytes are not staged; an out-of-range file hands null to recognize.
                if (fileSize !in 1L..16_777_216L) return@withContext null
                requested.file.readBytes()
            }
        }
    )
}
