/*
 * Turns image bytes into a RecognizedVehicle through an optional suspend producer, returning an
 * empty vehicle when none is set. forGarage builds that producer over a ManagedVehicleRecognition
 * client, defaulting to the on-device one, and copies the report's editable fields. An Unavailable
 * report escapes recognize as an IOException, separate from an empty result.
 */
package ru.rennono.inucar.feature.garage

import java.io.IOException

import ru.rennono.inucar.feature.tryon.ManagedVehicleRecognition
import ru.rennono.inucar.feature.tryon.TryOnBodyStyle
import ru.rennono.inucar.feature.tryon.TryOnRecognitionStatus
import ru.rennono.inucar.feature.tryon.TryOnVehicleSource

class VehicleRecognitionGateway(
    private val producer: (suspend (ByteArray) -> RecognizedVehicle?)? = null,
) {
    /**
     * False only when the gateway is built without a producer; forGarage always supplies one.
     */
    val isAvailable: Boolean get() = producer != null

    // An empty image, a missing producer or a null result all yield an empty recognition.
    suspend fun recognize(image: ByteArray): RecognizedVehicle {
        if (image.isEmpty()) return RecognizedVehicle()
        return producer?.invoke(image) ?: RecognizedVehicle()
    }

    companion object {
        fun forGarage(managed: ManagedVehicleRecognition?): VehicleRecognitionGateway {
            val client = managed ?: ManagedVehicleRecognition.onDevice()
            // An Unknown body style becomes a null body, so it counts as not recognized.
            return VehicleRecognitionGateway(
                producer = { image ->
                    val report = client.recognize(
                        source = TryOnVehicleSource.Garage,
                        readPhoto = { image },
                    )
                    if (report.status == TryOnRecognitionStatus.Unavailable) {
                        // Throwing instead of returning an empty vehicle lets callers tell an
                        // outage apart from a photo where nothing was recognized.
                        throw IOException("Vehicle recognition is unavailable")
                    }
                    val fields = report.editableFields
                    RecognizedVehicle(
                        make = fields.make,
                        model = fields.model,
                        generation = fields.generation,
                        body = fields.bodyStyle
                            .takeIf { it != TryOnBodyStyle.Unknown }
                            ?.value,
                    )
                },
            )
        }
    }
}
