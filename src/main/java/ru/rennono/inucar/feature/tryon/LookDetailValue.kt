package ru.rennono.inucar.feature.tryon

import androidx.annotation.StringRes

/** Значение строки детали — ресурс, текст или диаметр. */
sealed interface LookDetailValue {
    data class Label(@StringRes val resource: Int) : LookDetailValue
    data class Text(val text: String) : LookDetailValue
    /**
     * Whole inches only; fractional sizes cannot be stored.
     */
    data class Diameter(val inches: Int) : LookDetailValue
}
