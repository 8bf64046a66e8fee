/*
 * Cold flow that turns each byte array from source into a materialized attachment file, or null,
 * by collecting source through ObserveAttachmentMapCollector.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveAttachmentFlow(private val source: Flow<ByteArray>, private val store: StudioBookStore, private val sha: String):
    Flow<File?> {
    override suspend fun collect(collector: FlowCollector<File?>) {
        source.collect(ObserveAttachmentMapCollector(collector, store, sha))
    }
}
