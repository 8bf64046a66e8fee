/*
 * Decodes each emitted photo byte array into a bitmap and publishes it as the produce-state value.
 */
package ru.rennono.inucar.ui.profile

import android.graphics.Bitmap

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.flow.FlowCollector

import ru.rennono.inucar.ui.decodeGaragePhoto

private class PhotoCollector<T>(private val scope: ProduceStateScope<Result<Bitmap?>>) : FlowCollector<ByteArray?> {
    override suspend fun emit(value: ByteArray?) {
        // Each emission replaces the previous value; null bytes still go to the decoder.
        scope.value = Result.success(decodeGaragePhoto(value))
    }
}
