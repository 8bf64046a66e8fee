/*
 * On every emitted signal, whose value is ignored, reloads the article catalog from the reference
 * store on the IO dispatcher and publishes it into the produce-state scope.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import java.io.IOException

internal class ArticlesCollector(
    private val scope: ProduceStateScope<ArticleCatalog?>,
    private val store: HandbookReferenceStore,
    private val articlesLoading: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        scope.value = withContext(Dispatchers.IO) {
            // Unreadable or malformed catalog data leaves the articles empty.
            try {
                store.current("articles-v1")?.let(HandbookData::articles)
            } catch (e: IOException) {
                null
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        // Cleared only after the catalog is assigned, so loading ends even when the result is
        // null.
        articlesLoading.value = false
    }
}
