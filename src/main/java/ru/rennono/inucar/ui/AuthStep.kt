/*
 * Sign-in flow steps: method choice, Telegram preparation and use, email address entry, then code
 * entry.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.data.EmailCodeStart

sealed interface AuthStep {
    data object Choose : AuthStep
    data object PreparingTelegram : AuthStep
    data object Telegram : AuthStep
    data class Email(val address: String = "") : AuthStep
    data class Code(val address: String, val response: EmailCodeStart) : AuthStep
}
