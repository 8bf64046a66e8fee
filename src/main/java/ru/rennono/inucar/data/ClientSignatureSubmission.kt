/*
 * Serializable payload where every field, including documentSha256, png and accepted, must be
 * present, since none has a default.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
class ClientSignatureSubmission(
    val documentSha256: String,
    val signerName: String,
    val png: String,
    val accepted: Boolean,
)
