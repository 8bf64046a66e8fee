/*
 * Builds the lab frame for a source name on the IO dispatcher, so blocking work stays off the
 * calling thread.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLabFrame(sourceName: String, context: Context): LabPhotoFrame = withContext(Dispatchers.IO) {
    tryOnLabFrame(sourceName, context)
}
