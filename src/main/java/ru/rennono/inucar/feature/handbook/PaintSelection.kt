/*
 * Holds one vehicle's stored paint choice and serializes the vehicle field under "vehicleID". Two
 * factories build it: catalogue copies a PaintRecord and marks it verified, while manual trims and
 * truncates typed input. Both stamp savedAt in Foundation absolute-time seconds.
 */
package ru.rennono.inucar.feature.handbook

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Saved paint choice for one vehicle. */
@Serializable
data class PaintSelection(
    @SerialName("vehicleID") val vehicleId: String,
    val manufacturer: String,
    val code: String,
    val name: String,
    val finish: PaintFinish,
    val origin: PaintOrigin,
    val savedAt: Double, // Apple Foundation absolute-time seconds
    val displayHex: String? = null,
    val sourceName: String? = null,
    val sourceURL: String? = null,
) {
    /**
     * A field that is blank or only whitespace makes the selection invalid. The optional fields
     * are not checked.
     */
    val isValid: Boolean
        get() = listOf(vehicleId, manufacturer, code, name).all { it.isNotBlank() }

    /**
     * Only manufacturer and code are compared, ignoring case, so code "abc" matches "ABC" whatever
     * the name or finish.
     */
    fun matches(record: PaintRecord): Boolean =
        manufacturer.equals(record.manufacturer, ignoreCase = true) && code.equals(record.code, ignoreCase = true)

    companion object {
        // Apple's NSDate epoch zero ("seconds since 2001-01-01 00:00:00 UTC").
        private const val FOUNDATION_EPOCH = 978_307_200L
        // Shifts Unix seconds onto the Foundation epoch and adds the nanosecond fraction, so
        // 500_000_000 nanos adds 0.5.
        private fun foundationTime(now: Instant = Instant.now()): Double =
            (now.epochSecond - FOUNDATION_EPOCH) + now.nano / 1_000_000_000.0

        fun catalogue(vehicleId: String, record: PaintRecord): PaintSelection = PaintSelection(
            vehicleId = vehicleId,
            manufacturer = record.manufacturer,
            code = record.code,
            name = record.name,
            finish = record.finish,
            origin = PaintOrigin.verifiedCatalog,
            savedAt = foundationTime(),
            displayHex = record.displayHex,
            sourceName = record.sourceName,
            sourceURL = record.sourceURL,
        )

        fun manual(vehicleId: String, make: String, code: String, name: String, finish: PaintFinish): PaintSelection =
            PaintSelection(
                vehicleId = vehicleId,
                manufacturer = make.clean(48),
                code = code.uppercase().clean(24),
                name = name.clean(64),
                finish = finish,
                origin = PaintOrigin.manual,
                savedAt = foundationTime(),
            )

        private fun String.clean(limit: Int): String {
            val text = trim()
            // Counts up to limit matches of handbookGraphemes, not chars, and cuts after the last
            // kept match. No match yields "".
            val end = handbookGraphemes.findAll(text).take(limit).lastOrNull()?.range?.last ?: return ""
            return text.substring(0, end + 1)
        }
    }
}
