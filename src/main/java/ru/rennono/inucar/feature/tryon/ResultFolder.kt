/*
 * Pairs a list of garage cards with one status value for the whole folder.
 */
package ru.rennono.inucar.feature.tryon

data class ResultFolder(
    val cards: List<TryOnGarageItem>,
    val status: ResultFolderStatus,
)
