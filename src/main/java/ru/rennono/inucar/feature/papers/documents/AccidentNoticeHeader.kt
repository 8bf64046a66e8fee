package ru.rennono.inucar.feature.papers.documents

/** A notice together with the length of its PDF and whether that PDF is encrypted. */
data class AccidentNoticeHeader(
    val notice: AccidentNotice,
    val pdfLength: Int,
    val encrypted: Boolean = false,
)
