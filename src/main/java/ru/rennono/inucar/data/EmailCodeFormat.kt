/*
 * Serializable enum whose two constants are encoded and decoded as the lowercase strings "digits"
 * and "text" rather than their Kotlin names.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EmailCodeFormat {
    @SerialName("digits")
    Digits,
    @SerialName("text")
    Text,
}
