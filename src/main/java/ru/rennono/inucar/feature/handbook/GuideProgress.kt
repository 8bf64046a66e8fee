package ru.rennono.inucar.feature.handbook

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow

/**
 * Прогресс по пунктам чек-листа: набор отмеченных пунктов кладётся в [SavedStateHandle],
 * ключ — id раздела.
 */
class GuideProgress(private val state: SavedStateHandle) : ViewModel() {

    /** Отмеченные пункты раздела в виде [StateFlow]; по умолчанию пустой массив. */
    fun marks(chapterId: String): StateFlow<IntArray> = state.getStateFlow(key(chapterId), IntArray(0))

    /**
     * Stored as a sorted IntArray, which a saved-state Bundle can hold; an empty set saves the
     * same empty array as the default.
     */
    fun saveMarks(chapterId: String, marks: Set<Int>) = state.set(key(chapterId), marks.sorted().toIntArray())

    /**
     * Each chapter id gets its own entry, so saving under the same id replaces its earlier marks.
     */
    private fun key(chapterId: String) = "pamyatka.progress.$chapterId"
}
