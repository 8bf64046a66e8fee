/*
 * Presents a byte-array flow as a Result flow: each collect collects the upstream and wraps every
 * value as a success.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class TryOnProjectRowMapFlow(private val upstream: Flow<ByteArray>) :
    Flow<Result<ByteArray>> {
    override suspend fun collect(collector: FlowCollector<Result<ByteArray>>) {
        upstream.collect(TryOnProjectRowMapCollector(collector))
    }
}
