/*
 * Serializable pair of account id and refresh token strings, visible only within this module.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
internal class LegacySession(val accountId: String, val refreshToken: String)
