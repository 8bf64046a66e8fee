/*
 * Moves photo normalization and caching onto the IO dispatcher and returns the cached string;
 * importPhoto calls this through loadForTryOn.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPhoto(context: Context, uri: Uri): String =
    withContext(Dispatchers.IO) {
        cacheNormalizedPhoto(context, uri)
    }
