/*
 * Serializable studio preference holding an optional account and two flags, all defaulted.
 */
package ru.rennono.inucar.data.local

import kotlinx.serialization.Serializable
import ru.rennono.inucar.data.StudioAccount

@Serializable
data class StudioPreference(val account: StudioAccount? = null, val regularMode: Boolean = false, val walletConfirmed: Boolean = false)
