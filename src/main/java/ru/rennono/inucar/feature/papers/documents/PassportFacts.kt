/*
 * Holds vehicle passport values: every field except turbo may be null, and plant defaults to null.
 */
package ru.rennono.inucar.feature.papers.documents

data class PassportFacts(
    val year: Int?,
    val alternativeYear: Int?,
    val body: Int?,
    val volume: Double?,
    val turbo: Boolean,
    val fuel: Int?,
    val power: Int?,
    val gearbox: Int?,
    val gears: Int?,
    val color: String?,
    val plant: String? = null
)
