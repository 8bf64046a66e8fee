/*
 * Holds one serializable check result: its status, source and link, optional timestamps, and a
 * list of facts.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of the input when decoding.
 */
@Serializable
data class CheckItem(
    val id: String,
    val status: String,
    val source: String,
    val sourceUrl: String,
    val checkedAt: String? = null,
    val dataAsOf: String? = null,
    val facts: List<CheckFact> = emptyList(),
    val relatedUrl: String? = null,
)
