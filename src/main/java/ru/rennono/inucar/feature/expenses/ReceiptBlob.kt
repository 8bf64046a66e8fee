package ru.rennono.inucar.feature.expenses

/** Состояние скачиваемого фото чека. */
internal sealed interface ReceiptBlob {
    /** У записи нет фото чека. */
    data object Missing : ReceiptBlob

    /**
     * Download in progress.
     */
    data object Loading : ReceiptBlob

    /** [bytes] — скачанные байты фото. */
    data class Ready(val bytes: ByteArray) : ReceiptBlob

    /**
     * Download failed. Missing means the entry has no photo.
     */
    data object Failed : ReceiptBlob
}
