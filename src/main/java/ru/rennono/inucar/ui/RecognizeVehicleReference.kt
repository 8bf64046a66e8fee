/*
 * Exposes VehicleRecognitionGateway.recognize as a bound suspending function from photo bytes to a
 * RecognizedVehicle, carrying reflection metadata for that method.
 */
package ru.rennono.inucar.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.rennono.inucar.feature.garage.RecognizedVehicle
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway

private class RecognizeVehicleReference(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 2,
    /* receiver = */ receiver,
    /* owner = */ VehicleRecognitionGateway::class.java,
    /* name = */ "recognize",
    /* signature = */ "recognize([BLkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    /* flags = */ 0
), suspend (ByteArray) -> RecognizedVehicle {
    /**
     * The receiver is cast on every call, so a receiver that is not a gateway fails here rather
     * than at construction.
     */
    override suspend operator fun invoke(photo: ByteArray): RecognizedVehicle =
        (receiver as VehicleRecognitionGateway).recognize(photo)
}
