/*
 * Wraps a single public studio in a serializable response body.
 */
package ru.rennono.inucar.feature.studios

import kotlinx.serialization.Serializable

@Serializable
data class StudioDetailResponse(val studio: PublicStudio)
