/*
 * Holds a default money account's id, integer label and account kind.
 */
package ru.rennono.inucar.feature.studiowork

internal data class DefaultAccount(
    val id: String,
    val label: Int,
    val kind: StudioMoneyAccountKind
)
