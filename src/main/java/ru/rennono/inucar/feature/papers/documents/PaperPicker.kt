/*
 * Holds picker state: a main-thread coroutine scope, the pending Request and camera flag kept as
 * Compose state, and the current camera capture. close cancels the scope, clears the request and
 * releases the capture.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class PaperPicker {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var request by mutableStateOf<Request?>(null)
    var capture: PaperCapture? = null
    var requestingCamera by mutableStateOf(false)

    fun close() {
        scope.cancel()
        request = null
        capture?.close()
        capture = null
    }

    data class Request(
        val draft: PaperDraft,
        val slot: String,
        val kind: PaperPickerKind,
    )
}
