/*
 * Adapts a collector of Results so it can take raw byte arrays, wrapping each one as a success.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.flow.FlowCollector

private class TryOnProjectDetailMap8Collector(private val downstream: FlowCollector<Result<ByteArray>>) :
    FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        downstream.emit(Result.success(value))
    }
}
