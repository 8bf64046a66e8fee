/*
 * A serializable recognition report for a try-on vehicle photo. Its defaults describe a case where
 * the identity model was unavailable. The derived properties read the evidence and issues lists
 * and turn the raw recognition values into editable vehicle fields.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class TryOnVehicleReport(
    val source: TryOnVehicleSource,
    val status: TryOnRecognitionStatus = TryOnRecognitionStatus.Unavailable,
    val fields: TryOnRecognitionFields = TryOnRecognitionFields(),
    val issues: List<String> = listOf("identity_model_unavailable"),
    val evidence: List<TryOnRecognitionEvidence> = emptyList()
) {
    val usedServer: Boolean get() = evidence.any { it.kind == "mgk_server_vehicle_recognizer" }
    val hasMultipleVehicles: Boolean get() = "multiple_vehicles" in issues

    val editableFields: TryOnVehicleFields
        get() = if (status == TryOnRecognitionStatus.NotVehicle || hasMultipleVehicles) {
            TryOnVehicleFields()
        } else TryOnVehicleFields(
            make = normalizeVehicleField(fields.make.value),
            model = normalizeVehicleField(fields.model.value),
            generation = normalizeVehicleField(fields.generation.value),
            bodyStyle = TryOnBodyStyle.entries.find { it.value == fields.bodyStyle.value } ?: TryOnBodyStyle.Unknown,
            viewpoint = TryOnViewpoint.entries.find { it.value == fields.viewpoint.value } ?: TryOnViewpoint.Unknown
        )
}
