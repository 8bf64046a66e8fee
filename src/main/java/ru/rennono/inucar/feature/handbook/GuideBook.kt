/*
 * Models a serializable guide book of chapters, and can hide chapters whose id is in
 * russianGuideChapters.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class GuideBook(
    val version: Int,
    val checkedAt: String,
    val chapters: List<GuideChapter>,
) {
    fun visible(showRussianMaterials: Boolean): GuideBook =
        if (showRussianMaterials) {
            this
        } else {
            // The copy keeps version and checkedAt and replaces only the chapter list.
            copy(chapters = chapters.filterNot { it.id in russianGuideChapters })
        }
}
