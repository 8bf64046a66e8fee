/*
 * On every emitted signal, reads paint records for each known paint name on the IO dispatcher and
 * publishes either a ready list or an unavailable marker.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class PaintCollector(
    private val scope: ProduceStateScope<PaintLoad?>,
    private val store: HandbookReferenceStore,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        scope.value = withContext(Dispatchers.IO) {
            // The suffix added here is stripped again before the store lookup, so the store is
            // queried by bare name.
            val names = HandbookReferenceStore.paintNames.map { "$it.json" }
            val records = HandbookData.paintRecords(names) { name ->
                store.current(name.removeSuffix(".json"))
            }
            // An empty result becomes Unavailable rather than Ready with no records.
            if (records.isEmpty()) PaintLoad.Unavailable else PaintLoad.Ready(records)
        }
    }
}
