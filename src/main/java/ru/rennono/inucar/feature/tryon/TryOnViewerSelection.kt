/*
 * Holds, as Compose state, which try-on result the viewer shows and whether it was opened through
 * an external route. open, openExternal and close always set both values together. StateSaver
 * saves them as two strings and restores only the job id.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

class TryOnViewerSelection {
    var reference by mutableStateOf<ResultReference?>(null)
        private set
    var fromExternal by mutableStateOf(false)
        private set

    fun open(value: ResultReference) {
        reference = value
        fromExternal = false
    }

    /**
     * Returns false and leaves the current selection unchanged when the route yields no job for
     * this owner.
     */
    fun openExternal(route: TryOnResultRoute, owner: String?): Boolean {
        val job = route.forOwner(owner) ?: return false
        reference = ResultReference(job, null, null)
        fromExternal = true
        return true
    }

    fun close() {
        reference = null
        fromExternal = false
    }

    // Saved form: [jobId or "", fromExternal as "true"/"false"]
    fun snapshot(): List<String> = listOf(reference?.jobId.orEmpty(), fromExternal.toString())

    companion object {
        val StateSaver: Saver<TryOnViewerSelection, ArrayList<String>> = Saver(
            save = { ArrayList(it.snapshot()) },
            restore = { restore(it) }
        )

        fun restore(saved: List<String>): TryOnViewerSelection? {
            // An empty or non-matching first entry returns null, so no selection is restored. A
            // missing second entry reads as false.
            val job = saved.firstOrNull()?.takeIf(tryOnIdentifier::matches) ?: return null
            return TryOnViewerSelection().also { selection ->
                selection.reference = ResultReference(job, null, null)
                selection.fromExternal = saved.getOrNull(1) == "true"
            }
        }
    }
}
