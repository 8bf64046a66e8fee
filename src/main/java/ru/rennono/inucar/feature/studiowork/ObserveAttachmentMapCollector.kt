/*
 * Collector that casts each value to ByteArray, materializes it on Dispatchers.IO, and emits the
 * file or null downstream; a value that is not a ByteArray throws ClassCastException.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ObserveAttachmentMapCollector<T>(private val collector: FlowCollector<File?>, private val store: StudioBookStore, private val sha: String):
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(withContext(Dispatchers.IO) { ObserveAttachmentBlock(store, sha, value as ByteArray).run() })
    }
}
