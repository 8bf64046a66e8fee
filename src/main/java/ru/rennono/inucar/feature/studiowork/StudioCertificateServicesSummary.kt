/*
 * Up to three joined item names, plus how many were left out.
 */
package ru.rennono.inucar.feature.studiowork

data class StudioCertificateServicesSummary(
    val names: String,
    val remainingCount: Int,
)
