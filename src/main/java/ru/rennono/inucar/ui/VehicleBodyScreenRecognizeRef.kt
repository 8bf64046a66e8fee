/*
 * Adapts a VehicleRecognitionGateway into a suspending function value from bytes to
 * RecognizedVehicle.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.feature.garage.RecognizedVehicle
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway

private class VehicleBodyScreenRecognizeRef(private val gateway: VehicleRecognitionGateway) : suspend (ByteArray) -> RecognizedVehicle {
    /**
     * Delegates directly, so any exception from recognize reaches the caller.
     */
    override suspend fun invoke(bytes: ByteArray): RecognizedVehicle = gateway.recognize(bytes)
}
