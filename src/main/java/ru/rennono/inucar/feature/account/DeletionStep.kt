/*
 * The account deletion flow's states form a sealed set, so a `when` over a step must cover all
 * four cases.
 */
package ru.rennono.inucar.feature.account

import ru.rennono.inucar.data.EmailCodeStart

/** Steps of the account deletion flow. */
sealed interface DeletionStep {
    data object Telegram : DeletionStep
    /**
     * An Email step starts with only an address: the response defaults to null and the typed code
     * to empty.
     */
    data class Email(
        val address: String,
        val response: EmailCodeStart? = null,
        val code: String = "",
    ) : DeletionStep

    data object Accepted : DeletionStep

    data object Finalizing : DeletionStep
}
