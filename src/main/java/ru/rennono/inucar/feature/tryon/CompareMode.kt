package ru.rennono.inucar.feature.tryon

import ru.rennono.inucar.R

/** Переключатель показа: до / сравнение / после. */
internal enum class CompareMode(val label: Int) {
    /**
     * Each label is a string resource id, not the text itself.
     */
    Before(R.string.tryon_before), Compare(R.string.tryon_compare), After(R.string.tryon_after),
}
