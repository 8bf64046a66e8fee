package ru.rennono.inucar.ui.wiring

// This build has no on-device text recogniser, so every scan fails.
internal suspend fun scanDocumentBytes(bytes: ByteArray): List<String> =
    throw UnsupportedOperationException("On-device OCR unavailable")
