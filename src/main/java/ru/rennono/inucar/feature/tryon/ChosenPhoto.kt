/*
 * Runs cacheChosenPhoto on the IO dispatcher and returns its String result, null included.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun chosenPhoto(context: Context, studioCar: TryOnStudioCar): String? = withContext(Dispatchers.IO) {
    cacheChosenPhoto(context, studioCar)
}
