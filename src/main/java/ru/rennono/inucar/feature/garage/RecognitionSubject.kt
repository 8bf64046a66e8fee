/*
 * Holds an optional VIN and a photo, and checks both against the current values.
 */
package ru.rennono.inucar.feature.garage

data class RecognitionSubject(
    val vin: String?,
    val photo: String,
) {
    fun matches(currentVin: String?, currentPhoto: String?): Boolean {
        // Two null VINs count as equal, and a null currentPhoto never matches.
        return (vin ?: "") == (currentVin ?: "") && photo == currentPhoto
    }
}
