package ru.rennono.inucar.feature.papers.documents

import androidx.compose.ui.graphics.Color

/** Подпись кнопки входа в документы: текст и цвет. */
data class PapersEntryCaption(
    val text: String,
    val color: Color,
    /** Подпись показывается как заблокированная. */
    val locked: Boolean = false,
    /** Данные временно недоступны. */
    val temporarilyUnavailable: Boolean = false,
)
