/*
 * Stores one signature on an order's document, serializable with signedAt encoded by
 * StudioInstantSerializer, and works out whether a client signature came from the client app from
 * its role, document kind and file names.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class StudioSignature(
    val id: String,
    val orderID: String,
    val document: StudioDocumentKind = StudioDocumentKind.naryad,
    val role: StudioSignerRole,
    val signerName: String,
    val imageFileName: String,
    @Serializable(with = StudioInstantSerializer::class)
    val signedAt: Instant,
    val documentFingerprint: String,
    val documentFileName: String? = null,
    val printFingerprint: String? = null
) {
    // A client signature coming from the client app is stored as client-<uuid>.png next to client-<uuid>.pdf.
    val fromClientApp: Boolean
        get() {
            if (role != StudioSignerRole.client || document != StudioDocumentKind.naryad) return false
            if (!imageFileName.startsWith("client-") || !imageFileName.endsWith(".png")) return false
            val orderValue = imageFileName.removePrefix("client-").removeSuffix(".png")
            if (documentFileName != "client-$orderValue.pdf") return false
            // The text between the prefix and the suffix must parse as a UUID, so client-1234.png
            // paired with client-1234.pdf still gives false.
            return runCatching { UUID.fromString(orderValue) }.isSuccess
        }
}
