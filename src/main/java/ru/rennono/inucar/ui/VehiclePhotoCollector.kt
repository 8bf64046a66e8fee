/*
 * Feeds each emitted photo byte array, or null, through decodeGaragePhoto and publishes the result
 * as a successful Result to a produced Compose state.
 */
package ru.rennono.inucar.ui

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

private class VehiclePhotoCollector(
    private val scope: ProduceStateScope<kotlin.Result<Bitmap?>>,
) : FlowCollector<ByteArray?> {
    override suspend fun emit(value: ByteArray?) {
        scope.value = kotlin.Result.success(decodeGaragePhoto(value))
    }
}
