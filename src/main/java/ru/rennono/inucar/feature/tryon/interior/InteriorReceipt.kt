/*
 * A serializable record of one interior render submission: owner, key, fingerprint, look,
 * selection and studio flag.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

@Serializable
data class InteriorReceipt(
    val owner: String,
    val key: String,
    val fingerprint: String,
    val look: InteriorLook,
    val selection: String,
    val studioStamp: Boolean,
)
