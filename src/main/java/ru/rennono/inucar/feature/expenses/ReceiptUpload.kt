package ru.rennono.inucar.feature.expenses

/** Выбранное фото чека и признак того, что оно ещё загружается. */
data class ReceiptUpload(
    /** Путь к фото чека. */
    val path: String,
    /** Загрузка ещё идёт. */
    val uploading: Boolean,
)
