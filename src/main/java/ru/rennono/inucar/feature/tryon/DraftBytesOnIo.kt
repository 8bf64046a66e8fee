/*
 * Runs readDraftBytes on the IO dispatcher; null for a missing or empty draft, or one of 8 MiB or
 * more.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadDraftBytes(context: Context, name: String): ByteArray? = withContext(Dispatchers.IO) {
    readDraftBytes(context, name)
}
