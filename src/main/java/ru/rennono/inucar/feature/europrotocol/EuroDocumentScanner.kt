package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.Composable

/**
 * Сканер еуропротокола: захватывает страницы документа и отдаёт распознанные с них строки.
 */
interface EuroDocumentScanner {
    /**
     * Сканирует документ и отдаёт результат как [Result].
     *
     * По умолчанию оборачивает результат [Scan] в `success`.
     */
    @Composable
    fun ScanResult(onResult: (Result<List<String>>) -> Unit) {
        // Never reports failure: an empty list from Scan still arrives as success, so
        // implementations that can fail must override this.
        Scan { fields -> onResult(Result.success(fields)) }
    }

    /**
     * Сканирует документ.
     *
     * @param onResult распознанные строки; `emptyList()`, если ничего не получено
     */
    @Composable
    fun Scan(onResult: (List<String>) -> Unit)

    /**
     * Доступно ли распознавание текста на этой сборке.
     */
    val recognitionAvailable: Boolean get() = true
}
