/*
 * One handbook record for a manufacturer code; WmiReference indexes these records by wmi, keeping
 * the last duplicate.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

/**
 * Decoding requires only wmi, manufacturer and country; omitted nullable fields become null.
 */
@Serializable
data class WmiEntry(
    val wmi: String,
    val manufacturer: String,
    val country: String,
    val plant: String? = null,
    val expectsCheckDigit: Boolean? = null,
    val since: Int? = null,
    val encodesModelYear: Boolean? = null,
)
