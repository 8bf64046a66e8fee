/*
 * Handles a photo-loading error by emitting null downstream in place of bytes.
 */
package ru.rennono.inucar.ui

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<ByteArray?>.collectVehiclePhotoError(error: Throwable) {
    emit(null)
}
