/*
 * Publishes the demo frame read for the context as produced state, wrapped by loadForTryOn.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import androidx.compose.runtime.ProduceStateScope

suspend fun ProduceStateScope<Result<LabPhotoFrame>>.loadLiveTryOnDemo(readDemo: (Context) -> LabPhotoFrame, context: Context) {
    value = loadForTryOn { readDemo(context) }
}
