/*
 * This ViewModel caches one PapersVisit per key, in insertion order, and closes the picker of each
 * visit it drops.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.lifecycle.ViewModel

internal class PapersVisits : ViewModel() {
    private val visits = linkedMapOf<PapersVisitKey, PapersVisit>()

    fun visit(key: PapersVisitKey): PapersVisit {
        return visits.getOrPut(key) { PapersVisit() }
    }

    fun close(key: PapersVisitKey) {
        // A key that is not in the cache has nothing to remove, so nothing is closed.
        visits.remove(key)?.picker?.close()
    }

    override fun onCleared() {
        visits.values.forEach { it.picker.close() }
        visits.clear()
    }
}
