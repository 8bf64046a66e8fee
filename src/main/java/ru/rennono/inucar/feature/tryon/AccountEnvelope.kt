/*
 * Serializable wrapper whose single account field holds a TryOnAccount.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
internal data class AccountEnvelope(val account: TryOnAccount)
