/*
 * Merges a recognition result into a vehicle draft held in Compose state, only while the draft
 * still matches the photo hash and VIN the recognition started from; brand and model values that
 * come back are written into the values list.
 */
package ru.rennono.inucar.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.feature.garage.RecognizedVehicle
import ru.rennono.inucar.feature.garage.recognitionChanges

internal fun applyRecognition(
    vehicle: RecognizedVehicle,
    sha: String,
    vinInput: String,
    busy: MutableState<Boolean>,
    photoSha: MutableState<String?>,
    values: MutableState<ArrayList<String>>,
    editingIdentity: MutableState<Boolean>,
): List<String> {
    // Drop the result if the draft was changed while recognition was running.
    if (busy.value || photoSha.value != sha || values.value[VehicleField.Vin.ordinal] != vinInput) {
        // Throwing cancellation instead of an ordinary error lets coroutine callers treat a stale
        // result as abandoned.
        throw CancellationException("Vehicle draft changed")
    }
    val current = buildJsonObject {
        put("brand", values.value[VehicleField.Brand.ordinal])
        put("modelName", values.value[VehicleField.Model.ordinal])
    }
    val changes = recognitionChanges(current, vehicle)
    val brand = changes["brand"]
    val model = changes["modelName"]
    brand?.let { setField(values, VehicleField.Brand, it) }
    model?.let { setField(values, VehicleField.Model, it) }
    if (brand != null || model != null) editingIdentity.value = true
    // Lists the applied values, brand first; empty when neither key came back.
    return listOfNotNull(brand, model)
}
