/*
 * On every emitted signal, whose value is ignored, rereads the guide book from the store on the IO
 * dispatcher and publishes the result to the produce-state scope.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class GuideCollector(
    private val scope: ProduceStateScope<GuideLoad?>,
    private val store: HandbookReferenceStore,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        scope.value = withContext(Dispatchers.IO) {
            readGuideBook { store.current("pamyatka-v1") }
        }
    }
}
