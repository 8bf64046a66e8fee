/*
 * Hands out one lazily built TryOnLabData, stored under the no-backup files directory and guarded
 * by a lock.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import java.io.File
import ru.rennono.inucar.data.local.LocalRecords

object TryOnLabProjects {
    private var data: TryOnLabData? = null

    fun open(context: Context): TryOnLabData = synchronized(this) {
        // Runs on every call, cached or not, and throws IllegalStateException when access is
        // refused.
        check(context.canOpenTryOnLab())
        data ?: TryOnLabData(LocalRecords(File(context.noBackupFilesDir, "tryon-lab"), null)).also { data = it }
    }
}
