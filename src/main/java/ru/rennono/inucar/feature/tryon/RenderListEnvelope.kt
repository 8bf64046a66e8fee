/*
 * Serializable wrapper whose items field holds a list of RenderJob values.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class RenderListEnvelope(
    val items: List<RenderJob>,
)
