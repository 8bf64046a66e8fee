/*
 * Serializable pair of a string key and an integer status; both fields are required when decoding.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class TryOnSubmissionRejection(val key: String, val status: Int)
