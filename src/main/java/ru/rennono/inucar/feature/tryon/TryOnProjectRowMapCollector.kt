/*
 * Forwards every byte array it receives to the downstream collector, wrapped as a successful
 * Result.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.flow.FlowCollector

internal class TryOnProjectRowMapCollector(private val downstream: FlowCollector<Result<ByteArray>>) :
    FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        downstream.emit(Result.success(value))
    }
}
