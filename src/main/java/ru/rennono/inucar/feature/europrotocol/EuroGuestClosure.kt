/*
 * Two ways a guest invite closes, each tied to a string-resource label.
 */
package ru.rennono.inucar.feature.europrotocol

import ru.rennono.inucar.R

enum class EuroGuestClosure(
    val label: Int,
) {
    Ended(R.string.europrotocol_invite_guest_ended),
    Expired(R.string.europrotocol_invite_guest_expired),
}
