/*
 * Holds an optional tier string for kotlinx serialization; a missing tier field decodes as null.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class TryOnStudioWallet(
    val tier: String? = null,
)
