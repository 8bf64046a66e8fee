package ru.rennono.inucar.ui

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import ru.rennono.inucar.data.local.LocalRecords

// Reconciles reminders on every snapshot or revision change while the app is in the foreground.
internal suspend fun InUCarViewModel.reconcileRemindersWhileForeground(local: LocalRecords) {
    // Any snapshot or revision emission re-runs this; collectLatest cancels an unfinished
    // reconcile when a newer emission arrives.
    combine(local.snapshotUpdates, reminders.revision, foreground) { _, _, isForeground ->
        isForeground
    }.collectLatest { isForeground ->
        if (isForeground) {
            reminders.reconcile(local)
        }
    }
}
