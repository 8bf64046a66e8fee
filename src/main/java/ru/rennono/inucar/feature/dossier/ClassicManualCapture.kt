package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

/**
 * Manually captured Classic valuation page.
 */
@Serializable
data class ClassicManualCapture(
    /** Captured page URL. */
    val url: String,
    /** VIN the page was captured for. */
    val vin: String,
    /** Raw page body. */
    val body: String,
)
