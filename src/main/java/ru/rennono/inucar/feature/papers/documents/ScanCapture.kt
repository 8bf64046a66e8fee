package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Captured image bytes for a slot with an editable page quad. */
class ScanCapture(
    val slot: String,
    val bytes: ByteArray,
    val multiPage: Boolean,
) {
    /**
     * Null until a page outline is set; Compose state, so edits recompose the screen.
     */
    var correction by mutableStateOf<ScanQuad?>(null)
    var corner by mutableIntStateOf(0)
}
