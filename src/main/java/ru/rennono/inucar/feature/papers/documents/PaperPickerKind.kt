/*
 * Kinds of pick requested, carried in PaperPicker.Request.kind.
 */
package ru.rennono.inucar.feature.papers.documents

enum class PaperPickerKind {
    GALLERY,
    CAMERA,
    SCAN_SIDE,
    SCAN_PAGE,
    FILE,
}
