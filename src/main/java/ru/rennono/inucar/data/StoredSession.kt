/*
 * Serializable session record holding an account, its refresh token, and an optional provider and
 * email.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
class StoredSession(
    val version: Int = 1,
    val account: Account,
    val refreshToken: String,
    val provider: String? = null,
    val email: String? = null,
)
