/*
 * Ledger actions, each with a label string resource and an optional confirmation resource;
 * SkipSalary has no confirmation, so it stays null.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.annotation.StringRes
import ru.rennono.inucar.R

internal enum class StudioLedgerAction(
    @param:StringRes val label: Int,
    @param:StringRes val confirmation: Int? = null,
) {
    RemoveAccrual(R.string.sw_act_delete, R.string.sw_staff_delete_entry),
    RemovePayout(R.string.sw_staff_delete_payout, R.string.sw_staff_delete_payout_title),
    SkipSalary(R.string.sw_staff_skip_salary),
}
