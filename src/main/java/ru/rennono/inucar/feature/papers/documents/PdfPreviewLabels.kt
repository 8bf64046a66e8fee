/*
 * Holds Android string resource ids for the PDF preview, each with a default, so callers override
 * only the ones they need.
 */
package ru.rennono.inucar.feature.papers.documents

import ru.rennono.inucar.R

data class PdfPreviewLabels(
    val loading: Int = R.string.papers_loading,
    val page: Int = R.string.papers_page_count,
    val previous: Int = R.string.papers_page_previous,
    val next: Int = R.string.papers_page_next,
    val retry: Int = R.string.papers_retry
)
