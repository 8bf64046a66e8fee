package ru.rennono.inucar.feature.papers.documents

private enum class PaperAttachmentMode { PHOTO, FILE, SIDE, DOCUMENT }
