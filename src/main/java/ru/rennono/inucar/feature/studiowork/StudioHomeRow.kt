/*
 * A row holds cards grouped into columns; heroWithAside defaults to false.
 */
package ru.rennono.inucar.feature.studiowork

data class StudioHomeRow(
    val columns: List<List<StudioHomeCard>>,
    val heroWithAside: Boolean = false,
)
