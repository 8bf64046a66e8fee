/*
 * Holds one signed client contract as an immutable, serializable record of the studio, car,
 * signer, PDF file and its hashes.
 */
package ru.rennono.inucar.data.local

import kotlinx.serialization.Serializable

/**
 * When decoding, the nullable fields with null defaults may be left out, but every other field
 * must be present.
 */
@Serializable
data class SignedClientContract(
    val id: String,
    val studioName: String,
    val number: String,
    val totalRubles: Int,
    val carTitle: String,
    val plate: String? = null,
    val vin: String? = null,
    val signedAt: String,
    val signerName: String,
    val pdfFileName: String,
    val documentSha256: String,
    val pdfSha: String? = null
)
