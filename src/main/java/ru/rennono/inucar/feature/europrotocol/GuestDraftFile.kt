/*
 * Serializable guest draft file record; because sealed defaults to null, input without that key
 * still decodes.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

@Serializable
data class GuestDraftFile(
    val identity: String,
    val expiresAt: Long,
    val storageId: String,
    val sealed: String? = null,
)
