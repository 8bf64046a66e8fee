/*
 * Serializable job record whose result defaults to null, so input omitting it still decodes.
 */
package ru.rennono.inucar.feature.garage

import kotlinx.serialization.Serializable

@Serializable
data class MarketJob(
    val id: String,
    val status: String,
    val result: MarketReport? = null,
)
