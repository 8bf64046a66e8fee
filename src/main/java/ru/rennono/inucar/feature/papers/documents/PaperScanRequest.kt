/*
 * Pairs a slot string with a PaperPickerKind for one scan request.
 */
package ru.rennono.inucar.feature.papers.documents

data class PaperScanRequest(
    val slot: String,
    val kind: PaperPickerKind,
)
