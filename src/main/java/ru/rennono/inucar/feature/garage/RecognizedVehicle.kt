/*
 * Recognized vehicle attributes, each optional and null unless given.
 */
package ru.rennono.inucar.feature.garage

data class RecognizedVehicle(
    val make: String? = null,
    val model: String? = null,
    val generation: String? = null,
    val body: String? = null,
)
