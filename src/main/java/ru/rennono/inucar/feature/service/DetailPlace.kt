/*
 * Gives each place where the work could have been done a string resource id for its title, with
 * unspecified as its own entry.
 */
package ru.rennono.inucar.feature.service

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/** Где выполнялась работа. */
enum class DetailPlace(@StringRes val title: Int) {
    mgk(R.string.service_detail_place_mgk),
    otherService(R.string.service_detail_place_otherservice),
    myself(R.string.service_detail_place_myself),
    unspecified(R.string.service_detail_place_unspecified),
}
