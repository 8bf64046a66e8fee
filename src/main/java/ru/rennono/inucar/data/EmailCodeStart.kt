/*
 * Decodes an email-code start reply; an absent format or length defaults to Digits and 6.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailCodeStart(
    val status: String,
    val expiresIn: Int,
    val codeFormat: EmailCodeFormat = EmailCodeFormat.Digits,
    val codeLength: Int = 6,
) {
    /**
     * Exact, case-sensitive status match.
     */
    val alreadySent: Boolean
        get() = status == "code_already_sent"
}
