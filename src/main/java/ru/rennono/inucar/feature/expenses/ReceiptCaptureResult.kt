package ru.rennono.inucar.feature.expenses

/** Чем закончилась съёмка или выбор фото чека. */
internal enum class ReceiptCaptureResult {
    Accepted,
    Cancelled,
    Empty,
}
