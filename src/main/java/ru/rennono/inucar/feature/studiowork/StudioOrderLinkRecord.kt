package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The url is not serialized; decoded records carry an empty url.
 */
@Serializable
data class StudioOrderLinkRecord(
    @Transient val url: String = "",
    val fingerprint: String = "",
    val pendingRevocation: Boolean = false
) {
    // Leaves the link and its fingerprint out of the text form.
    override fun toString(): String = "StudioOrderLinkRecord(pendingRevocation=$pendingRevocation)"
    
    /**
     * Pending revocation blocks refresh despite fingerprint mismatch.
     */
    fun needsRefresh(currentFingerprint: String): Boolean =
        !pendingRevocation && fingerprint != currentFingerprint
}
