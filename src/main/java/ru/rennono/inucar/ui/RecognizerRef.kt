/*
 * Adapts the gateway's recognize method into a suspend function from image bytes to a recognized
 * vehicle.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.feature.garage.RecognizedVehicle
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway

internal fun vehicleRecognizer(gateway: VehicleRecognitionGateway): suspend (ByteArray) -> RecognizedVehicle =
    gateway::recognize
