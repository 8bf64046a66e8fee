/*
 * Three outcomes of vehicle photo recognition: an applied field list, nothing recognized, or an
 * error.
 */
package ru.rennono.inucar.feature.garage

sealed interface VehiclePhotoRecognitionResult {
    data class Applied(val fields: List<String>) : VehiclePhotoRecognitionResult
    data object Empty : VehiclePhotoRecognitionResult
    data object Error : VehiclePhotoRecognitionResult
}
