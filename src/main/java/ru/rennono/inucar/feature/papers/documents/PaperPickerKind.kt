package ru.rennono.inucar.feature.papers.documents

/**
 * The kind of source a pick asks for, held in Request.kind.
 */
internal enum class PaperPickerKind {
    GALLERY,
    CAMERA,
    SCAN_SIDE,
    SCAN_PAGE,
    FILE,
}
