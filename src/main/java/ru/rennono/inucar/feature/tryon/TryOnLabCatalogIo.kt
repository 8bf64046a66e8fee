/*
 * Runs the blocking catalog read on the IO dispatcher and suspends the caller until it returns.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readLabCatalogOnIo(context: Context): TryOnCatalog =
    withContext(Dispatchers.IO) { readLabCatalog(context) }
