/*
 * Holds a preview's current page, with the callbacks and labels for paging.
 */
package ru.rennono.inucar.feature.papers.documents

data class PdfPreviewPaging(
    val page: Int,
    val onPage: (Int) -> Unit,
    val nextLabel: String,
    val lastPageLabel: String,
    val onLastPage: (() -> Unit)?
)
