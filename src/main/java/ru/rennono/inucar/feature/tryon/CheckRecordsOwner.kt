package ru.rennono.inucar.feature.tryon

import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.wiring.WiringScope

/** Проверяет, что записи по-прежнему принадлежат текущему владельцу. */
internal suspend fun checkRecordsOwner(records: LocalRecords, frame: WiringScope) {
    // Throws IllegalStateException if the owner no longer matches, which stops the caller.
    check(isCurrentOwner(records, frame)) { "Check failed." }
}

/** The records are still the current scope's own. */
internal fun isCurrentOwner(records: LocalRecords, frame: WiringScope): Boolean =
    frame.isCurrent() && frame.records === records
