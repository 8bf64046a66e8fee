/*
 * Holds per-visit Compose state: editor and expanded are observable and start as null, and picker
 * is created once per visit.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class PapersVisit {
    var editor by mutableStateOf<PaperRoute.Edit?>(null)
    val picker = PaperPicker()
    var expanded by mutableStateOf<Boolean?>(null)
}
