/*
 * Suspending catalog load that delegates straight to the IO-dispatched reader.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context

internal suspend fun loadLabCatalog(
    context: Context,
): TryOnCatalog = readLabCatalogOnIo(context)
