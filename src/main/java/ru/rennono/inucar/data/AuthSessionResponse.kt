package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

/** A proven session with its tokens and account. */
@Serializable
class AuthSessionResponse(
    val accessToken: String,
    val expiresIn: Int,
    val refreshToken: String,
    val account: Account,
    val provider: String? = null,
)
