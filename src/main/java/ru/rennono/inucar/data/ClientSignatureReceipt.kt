/*
 * Serializable record of a signature with its time and signer name; png is null when input omits
 * it.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientSignatureReceipt(
    val signedAt: String,
    val signerName: String,
    val png: String? = null,
)
