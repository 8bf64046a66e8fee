/*
 * Enumerates repair record statuses, each carrying the string resource id of its title;
 * RepairDraft.read falls back to unknown.
 */
package ru.rennono.inucar.feature.service

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/** Статус ремонтной записи. */
enum class RepairStatus(@param:StringRes val title: Int) {
    unknown(R.string.service_repair_status_unknown),
    planned(R.string.service_repair_status_planned),
    done(R.string.service_repair_status_done),
    notNeeded(R.string.service_repair_status_notneeded),
}
