/*
 * Holds one accident notice between two drivers, a and b, as an immutable serializable value;
 * canPrint checks whether the notice is complete, and answer replaces the conditions.
 */
package ru.rennono.inucar.feature.europrotocol

import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class EuroNotice(
    val conditions: EuroConditions = EuroConditions(),
    val officialPhotos: Boolean = false,
    val location: String = "",
    val occurredAt: Long = System.currentTimeMillis(),
    val timeZoneID: String = ZoneId.systemDefault().id,
    val witnesses: String = "",
    val a: EuroDriver = EuroDriver(),
    val b: EuroDriver = EuroDriver(),
    val vehicleID: String? = null,
    val sketch: EuroSketch = EuroSketch(),
    val photos: List<EuroPhoto> = emptyList(),
) {
    /**
     * Printing also needs a non-null limit for the current photo flag and an impact point. A
     * disagreement value of null counts the same as false; only true requires either driver to
     * list a difference.
     */
    val canPrint: Boolean
        get() =
            conditions.limit(officialPhotos) != null &&
                a.ready &&
                b.ready &&
                location.isNotBlank() &&
                sketch.impact != null &&
                sketch.roadNote.isNotBlank() &&
                (
                    conditions.disagreement != true ||
                        a.difference.isNotEmpty() ||
                        b.difference.isNotEmpty()
                )

    // Falls back to the system zone when the stored ID is not a valid zone
    val zone: ZoneId get() =
        runCatching { ZoneId.of(timeZoneID) }.getOrElse { ZoneId.systemDefault() }

    /**
     * Equal answers return this same instance instead of a copy.
     */
    fun answer(answers: EuroConditions): EuroNotice =
        if (conditions == answers) this else copy(conditions = answers)
}
