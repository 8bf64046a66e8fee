/*
 * Cards of the Studio home screen, each titled by a string resource. Declaration order sets the
 * order of visible lists, hidden lists and the settings screen.
 */
package ru.rennono.inucar.feature.studiowork

import ru.rennono.inucar.R

enum class StudioHomeCard(val title: Int) {
    hero(R.string.sw_home_month),
    funnel(R.string.sw_funnel_card),
    ring(R.string.sw_home_ring),
    statuses(R.string.sw_order_statuses),
    week(R.string.sw_week_load),
    inWork(R.string.sw_in_work_now),
    agenda(R.string.sw_today_tomorrow),
}
