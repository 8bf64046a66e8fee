/*
 * Names the three sections of a member's book, each carrying a string resource used as its title.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/** Секции книги участника. */
enum class StudioMemberSection(@StringRes val title: Int) {
    Orders(R.string.swb_member_orders),
    Clients(R.string.swb_member_clients),
    Cars(R.string.swb_member_cars),
}
