/*
 * Stores one vehicle hint per owner as JSON under root and reads it back as a ServiceVehicleHint.
 * Writing keeps only make and model. Reading returns null on any failure instead of throwing.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File

import kotlin.io.readText

import kotlinx.serialization.decodeFromString

import ru.rennono.inucar.feature.service.ServiceVehicleHint

class TryOnVehicleHintStore(
    private val root: File,
) {
    fun read(owner: String): ServiceVehicleHint? {
        return runCatching {
            val file = file(owner)
            val bytes = file.length()
            // Files that are empty or larger than 8 KiB throw here, and runCatching turns that
            // into null.
            require(bytes in 1..MAX_HINT_BYTES)
            tryOnJson
                .decodeFromString<TryOnVehicleFields>(file.readText())
                .toVehicleHint()
        }.getOrNull()
    }

    fun remember(
        owner: String,
        fields: TryOnVehicleFields,
    ) {
        // If the fields yield no hint, nothing is written, so any existing file stays as it was.
        val makeModel = fields.toVehicleHint() ?: return
        writeTryOnFile(
            file(owner),
            tryOnJson
                .encodeToString(
                    TryOnVehicleFields.serializer(),
                    TryOnVehicleFields(make = makeModel.make, model = makeModel.model),
                )
                .encodeToByteArray(),
        )
    }

    private fun file(owner: String): File {
        // A non-matching owner throws; read turns that into null, while remember lets it
        // propagate.
        require(tryOnIdentifier.matches(owner))
        return File(root, "$owner/vehicle-hint.json")
    }

    private companion object {
        const val MAX_HINT_BYTES = 8 * 1024L
    }
}
