/*
 * Tells whether a photo is still current: its name must equal the shown photo name, and its pair
 * must equal the pending recognition input. IsCurrentPhotoCheck holds these values and states as a
 * no-argument Boolean function.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState

import kotlin.Pair

internal class IsCurrentPhotoCheck(
    private val name: String,
    private val photoToRecognize: Pair<String, TryOnVehicleSource>,
    private val photoName: MutableState<String?>,
    private val recognitionInput: MutableState<Pair<String, TryOnVehicleSource>?>
) : () -> Boolean {
    /**
     * Both states are read on each call, so it turns false once the photo or input changes.
     */
    override fun invoke(): Boolean = isCurrentPhoto(name, photoToRecognize, photoName, recognitionInput)
}

/** The photo is still the one shown and the one waiting for recognition. */
internal fun isCurrentPhoto(
    name: String,
    photoToRecognize: Pair<String, TryOnVehicleSource>,
    photoName: MutableState<String?>,
    recognitionInput: MutableState<Pair<String, TryOnVehicleSource>?>,
): Boolean = photoName.value == name && recognitionInput.value == photoToRecognize
