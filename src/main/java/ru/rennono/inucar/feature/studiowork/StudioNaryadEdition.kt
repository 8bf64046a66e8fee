package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/**
 * Редакция черновика наряда: отпечаток черновика и отпечаток файла печати.
 */
@Serializable
data class StudioNaryadEdition(
    /** Отпечаток черновика. */
    val fingerprint: String,
    /** Отпечаток файла, к которому привязан слепок печати. */
    val printFingerprint: String,
)
